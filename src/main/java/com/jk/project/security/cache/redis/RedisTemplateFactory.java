/*
 * Keeps one process-wide pair of Redis templates. The auto-configuration overwrites both at each
 * startup, so a later application context replaces an earlier one's templates, null included.
 */
package com.jk.project.security.cache.redis;

import lombok.Getter;
import lombok.Setter;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 全局共享的 Redis 模板，由自动配置按应用的 Redis 连接填充；应用没有 Redis 时两者为 null
 */
@Getter
@Setter
public class RedisTemplateFactory {

    private static final RedisTemplateFactory INSTANCE = new RedisTemplateFactory();

    private RedisTemplate<String, Object> redisTemplate;

    private StringRedisTemplate stringRedisTemplate;

    public static RedisTemplateFactory getInstance() {
        return INSTANCE;
    }
}
