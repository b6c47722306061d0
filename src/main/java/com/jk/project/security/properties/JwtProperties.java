package com.jk.project.security.properties;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * JWT 配置，前缀 jwt
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "jwt")
public class JwtProperties {

    /**
     * 携带 token 的请求头名，头的值即整个 token
     */
    private String tokenHead;

    /**
     * HMAC 签名密钥
     */
    private String secret;

    /**
     * 是否按 Redis 白名单校验 token 是否过期或已注销
     */
    private boolean checkExpire = true;
}
