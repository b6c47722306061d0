/*
 * Static helpers that read the authenticated principal from the Spring Security context and manage
 * the Redis entries tied to a user: a details entry per username, a custom entry per user id, a
 * hash of tokens per username, and the shared token whitelist sorted set. The readers throw the
 * UN_AUTHORIZED AuthException when no authentication is present. A custom-user read falls back
 * from the id key to the username key and copies any hit forward. The two deregister methods clear
 * the context first, then remove whitelist entries and cached users; both read
 * authCacheProperties, so its setter must be called before they run.
 */
package com.jk.project.security.utils;

import com.alibaba.fastjson.JSON;
import com.jk.project.security.cache.redis.RedisTemplateFactory;
import com.jk.project.security.exception.AuthException;
import com.jk.project.security.model.LoginUser;
import com.jk.project.security.model.SecurityUser;
import com.jk.project.security.properties.AuthCacheProperties;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * SpringSecurity 工具类
 */
public class SecurityUtils {
    private static final Logger log = LoggerFactory.getLogger(SecurityUtils.class);
    /**
     * 定义缓存key前缀，目前是由变量统一部分key的前缀
     */
    public static String prefix = "";
    /**
     * 获取当前用户信息
     * @return 当前用户
     */
    public static UserDetails getCurrentUser(){
        Authentication authentication=getAuthentication();
        // getAuthentication throws UN_AUTHORIZED when the context is empty; otherwise the
        // principal is cast to UserDetails.
        return (UserDetails)authentication.getPrincipal();  //获取当前认证用户信息
    }

    /**
     * 获取当前登录用户名
     * @return 用户名
     */
    public static String getCurrentUsername(){
        //Security上下文
        Authentication authentication=getAuthentication();
        UserDetails userDetails=(UserDetails)authentication.getPrincipal();  //获取当前认证用户信息
        return userDetails.getUsername();
    }

    /**
     * 获取安全上下文信息
     * @return
     */
    private static Authentication getAuthentication(){
        //Security上下文
        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        // Throwing stops callers from dereferencing a null authentication, and because
        // AuthException is unchecked, callers need no throws clause.
        if(authentication==null){throw AuthException.AuthError.UN_AUTHORIZED.ofException();}
        return authentication;
    }

    /**
     * Lombok generates a static setter. The auth_user_key read in this class uses the static
     * prefix field, so it matches the key the filter writes only when prefix equals this
     * configured prefix.
     */
    @Setter
	private static AuthCacheProperties authCacheProperties;

    /**
     * 获取系统自定义当前用户
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T extends SecurityUser> T getCustomizeUser(Class<T> clazz){
        //Security上下文
        Long userId = getCurrentUserId();
        // The user id and username both come from the context, so this throws UN_AUTHORIZED when
        // nobody is authenticated.
        String username = getCurrentUsername();
        String realKey = String.format("%s:cust_user_key:%s", prefix, userId);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
 		if (StringUtils.isEmpty(realKey)) {
            log.error("get operation key can not be null, now return null");
            return null;
        }
        // The custom entry is looked up by user id first; prefix "app" and id 42 give
        // "app:cust_user_key:42".
        String json = redisTemplate.opsForValue().get(realKey);

        if(!StringUtils.isEmpty(json)){
            return JSON.parseObject(json,clazz);
        }else {
            // On a miss, the username-keyed details entry is parsed as the requested type and
            // written back under the id key, so the next call is served by the first lookup.
            realKey = String.format("%s:auth_user_key:%s", prefix, username);
            json = redisTemplate.opsForValue().get(realKey);
            if (StringUtils.isEmpty(json)) {
                log.error("cache value is null, now return null");
                return null;
            } else {
                T result = JSON.parseObject(json,clazz);
                // The return value of setCustomizeUser is ignored, so the parsed result is still
                // returned if that write fails.
                setCustomizeUser(result);
                return result;
            }
        }
    }
    /**
     * 设置系统自定义当前用户
     * @param user
     * @param <T>
     * @return
     */
    public static <T extends SecurityUser> T setCustomizeUser(T user){
        // Stores the user as JSON under the current user's id for seven days (604800000 ms).
        // Returns the user on success, or null if the Redis write throws.
        String jsonValue = JSON.toJSONString(user);
        Long userId = getCurrentUserId();
        String realKey = String.format("%s:cust_user_key:%s", prefix, userId);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
        if (StringUtils.isEmpty(realKey)) {
            log.error("get operation key can not be null, now return null");
            return null;
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug(" operation for key-->{}, expire milliseconds-->{}",realKey,604800000L);
            }
            redisTemplate.opsForValue().set(realKey,jsonValue, 604800000L, TimeUnit.MILLISECONDS);
            return user;
        } catch (Exception e) {
            log.error(" operation  error for key {}",realKey,e);
            return null;
        }
    }

    /**
     * 获取当前登录用户ID
     * @return 用户ID
     */
    public static Long getCurrentUserId(){
        //Security上下文
        Authentication authentication=SecurityContextHolder.getContext().getAuthentication();
        if(authentication==null){throw AuthException.AuthError.UN_AUTHORIZED.ofException();}
        // A principal of any other type fails here with ClassCastException.
        SecurityUser loginUser=(SecurityUser)authentication.getPrincipal();  //获取当前认证用户信息
        return loginUser.getCurrentUserId();
    }
    /**
     * 获取当前登录用户手机号
     * @return 手机号
     */
    public static String getCurrentUserPhone(){
        //Security上下文
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if(authentication==null){throw AuthException.AuthError.UN_AUTHORIZED.ofException();}
        // Unlike getCurrentUserId, this casts the principal to LoginUser.
        LoginUser loginUser = (LoginUser)authentication.getPrincipal();  //获取当前认证用户信息
        return loginUser.getPhone();
    }
    /**
     * 注销自己
     */
    public static void deregister(String username){
        // The context is cleared before any Redis work, so the calling thread is unauthenticated
        // even when a later early return skips the cache cleanup.
        SecurityContextHolder.getContext().setAuthentication(null);

        String realKey = String.format("%s:auth_user_key:%s", prefix, username);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
        // Without a StringRedisTemplate, nothing is removed from Redis.
        if(null == redisTemplate){
			return;
		}
        String json = redisTemplate.opsForValue().get(realKey);

		// 注销时，根据用户名 查询用户所有登录设备，全部删除
		HashOperations<String, String, String> opsForHash = redisTemplate.opsForHash();

		String username2Token = String.format("%s:username_to_token_key:%s", authCacheProperties.getPrefix(), username);
		// The hash field names are the user's tokens; all of them are gathered so they can leave
		// the whitelist in one remove call.
		Set<String> tokens = opsForHash.keys(username2Token);

		String[] tokensArray = tokens.toArray(new String[tokens.size()]);

        // 根据所有token check
		if (null != tokensArray && tokensArray.length > 0) {
			// zset cache
			ZSetOperations<String, String> opsForZSet = redisTemplate.opsForZSet();

			String tokenCache = String.format("%s:jwt_token_white_list", authCacheProperties.getPrefix());

			// Once removed, these tokens fail the filter's whitelist lookup and get a 410 when
			// expiry checking is on.
			opsForZSet.remove(tokenCache, tokensArray);
			redisTemplate.delete(username2Token);
			SecurityUser user = null;
			// The cached entries are deleted only when tokens were found; the user id is read from
			// the cached details JSON to locate the custom entry.
			if(!StringUtils.isEmpty(json)){
                user = JSON.parseObject(json,SecurityUser.class);
            }
            // With no cached details the user id is unknown, so neither cached user entry is
            // deleted.
            if (null == user) {
                return;
            }
            redisTemplate.delete(realKey);
            if (null == user.getCurrentUserId()){
                return;
            }
            Long userId = user.getCurrentUserId();
            realKey = String.format("%s:cust_user_key:%s", prefix, userId);
            redisTemplate.delete(realKey);
        }
    }

    /**
     * 注销当前设备
     */
    public static void deregisterDevice(String username,String token){
        // Does the same cleanup as deregister, but only the given token leaves the whitelist and
        // the user's token hash, while the cached details and custom entries are still deleted for
        // the whole user.
        SecurityContextHolder.getContext().setAuthentication(null);

        String realKey = String.format("%s:auth_user_key:%s", prefix, username);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
        if(null == redisTemplate){
            return;
        }
        String json = redisTemplate.opsForValue().get(realKey);

        // 注销时，只删除该设备的token
        HashOperations<String, String, Object> opsForHash = RedisTemplateFactory.getInstance().getRedisTemplate().opsForHash();

        String username2Token = String.format("%s:username_to_token_key:%s", authCacheProperties.getPrefix(), username);

        // zset cache
        ZSetOperations<String, Object> opsForZSet = RedisTemplateFactory.getInstance().getRedisTemplate().opsForZSet();

        String tokenCache = String.format("%s:jwt_token_white_list", authCacheProperties.getPrefix());

        opsForZSet.remove(tokenCache,token);
        opsForHash.delete(username2Token, token);

        SecurityUser user = null;
        if(!StringUtils.isEmpty(json)){
            user = JSON.parseObject(json,SecurityUser.class);
        }
        // Unlike deregister, the cached entries are removed whether or not the user had any tokens
        // recorded.
        if (null == user) {
            return;
        }
        redisTemplate.delete(realKey);
        if (null == user.getCurrentUserId()) {
            return;
        }
        Long userId = user.getCurrentUserId();
        realKey = String.format("%s:cust_user_key:%s", prefix, userId);
        redisTemplate.delete(realKey);
    }
}
