/*
 * Fills the shared Redis templates when the configuration is constructed, then registers the token
 * utility, the cache, the JWT filter and a security filter chain that uses the filter. The
 * instance is constructed before its bean methods run, so SecurityUtils and AuthenticationContext
 * see the templates and prefix from this startup. The ordering annotations place it after Redis
 * auto-configuration, so a connection factory exists if Redis is configured, and before Spring
 * Boot's security auto-configuration.
 */
package com.jk.project.security.config;

import com.jk.project.security.cache.AuthenticationContext;
import com.jk.project.security.cache.redis.RedisTemplateFactory;
import com.jk.project.security.filter.JwtAuthenticationTokenFilter;
import com.jk.project.security.properties.AuthCacheProperties;
import com.jk.project.security.properties.AuthProperties;
import com.jk.project.security.properties.JwtProperties;
import com.jk.project.security.utils.JwtTokenUtil;
import com.jk.project.security.utils.SecurityUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * JWT 过滤器接入 Spring Security，以应用的 Redis 连接填充 RedisTemplateFactory
 */
@Configuration
@AutoConfigureAfter(RedisAutoConfiguration.class)
@AutoConfigureBefore(SecurityAutoConfiguration.class)
@EnableConfigurationProperties({JwtProperties.class, AuthProperties.class, AuthCacheProperties.class})
public class JwtSecurityAutoConfiguration {

    /**
     * 两个模板都以字符串读写，没有 Redis 时为 null；SecurityUtils 取得缓存配置和 key 前缀
     */
    public JwtSecurityAutoConfiguration(ObjectProvider<RedisConnectionFactory> connectionFactoryProvider,
                                        AuthCacheProperties authCacheProperties) {
        // getIfAvailable returns null when no connection factory bean exists, e.g. with
        // RedisAutoConfiguration excluded, and then both templates stay null.
        RedisConnectionFactory connectionFactory = connectionFactoryProvider.getIfAvailable();
        RedisTemplate<String, Object> redisTemplate = null;
        StringRedisTemplate stringRedisTemplate = null;
        if (null != connectionFactory) {
            redisTemplate = new RedisTemplate<>();
            redisTemplate.setConnectionFactory(connectionFactory);
            redisTemplate.setDefaultSerializer(RedisSerializer.string());
            // A template built outside the container is not initialised by it, and RedisTemplate
            // refuses operations until afterPropertiesSet has run. The StringRedisTemplate
            // constructor below does this itself.
            redisTemplate.afterPropertiesSet();
            stringRedisTemplate = new StringRedisTemplate(connectionFactory);
        }
        // Set even when null, so templates left by an earlier context in the same JVM are cleared,
        // which WithoutRedisTest checks.
        RedisTemplateFactory.getInstance().setRedisTemplate(redisTemplate);
        RedisTemplateFactory.getInstance().setStringRedisTemplate(stringRedisTemplate);
        SecurityUtils.setAuthCacheProperties(authCacheProperties);
        SecurityUtils.prefix = authCacheProperties.getPrefix();
    }

    @Bean
    public JwtTokenUtil jwtTokenUtil(JwtProperties jwtProperties) {
        return new JwtTokenUtil(jwtProperties);
    }

    @Bean
    public AuthenticationContext authenticationContext() {
        return new AuthenticationContext();
    }

    @Bean
    public JwtAuthenticationTokenFilter jwtAuthenticationTokenFilter() {
        return new JwtAuthenticationTokenFilter();
    }

    @Bean
    public SecurityFilterChain jwtSecurityFilterChain(HttpSecurity http, JwtAuthenticationTokenFilter filter)
            throws Exception {
        // STATELESS keeps Spring Security from creating an HTTP session, so the filter, placed
        // ahead of UsernamePasswordAuthenticationFilter, authenticates each request again. Any
        // request still unauthenticated is refused, with 403 in the tests.
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                .authorizeRequests().anyRequest().authenticated().and()
                .addFilterBefore(filter, UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }
}
