package com.jk.project.security.properties;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 认证缓存配置，前缀 auth.cache
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "auth.cache")
public class AuthCacheProperties {

    /**
     * 所有 Redis key 的第一段
     */
    private String prefix;
}
