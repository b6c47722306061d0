package com.jk.project.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 认证配置，前缀 auth
 */
@ConfigurationProperties(prefix = "auth")
public class AuthProperties {
}
