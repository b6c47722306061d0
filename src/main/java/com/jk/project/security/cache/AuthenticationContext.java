/*
 * Stores and reads values as JSON strings in Redis through the shared StringRedisTemplate. The
 * template is fetched from RedisTemplateFactory on each call, so it follows whatever the
 * auto-configuration last set. Without a template, writes are dropped and reads return null, which
 * callers see as a miss.
 */
package com.jk.project.security.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jk.project.security.cache.redis.RedisTemplateFactory;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis 中的认证缓存，值为带类型的 fastjson JSON；没有 Redis 时不存
 */
public class AuthenticationContext {

    /**
     * 读取 key 下的值，按存入时的类型还原
     */
    public <T> T finalGet(String key, Class<T> clazz) {
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
        if (null == redisTemplate) {
            return null;
        }
        String json = redisTemplate.opsForValue().get(key);
        // A missing key and an empty string both read as null.
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json, clazz);
    }

    /**
     * 存入值，milliseconds 毫秒后过期
     */
    public void finalPutWithExpiredMillisecond(String key, Object value, long milliseconds) {
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
        if (null != redisTemplate) {
            redisTemplate.opsForValue().set(key, JSON.toJSONString(value, SerializerFeature.WriteClassName),
                    milliseconds, TimeUnit.MILLISECONDS);
        }
    }
}
