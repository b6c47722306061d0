/*
 * Gives the example tests one Spring Boot context with MockMvc and a spy on the user service. Its
 * helpers sign tokens with the configured secret, whitelist them in Redis as the login flow would,
 * build prefixed keys and send requests with the token header.
 */
package com.jk.project.security.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.jk.project.security.properties.AuthCacheProperties;
import com.jk.project.security.properties.JwtProperties;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
abstract class ExampleTestSupport {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JwtProperties jwtProperties;
    @Autowired
    protected AuthCacheProperties cacheProperties;
    /**
     * Optional because no StringRedisTemplate bean exists when Redis auto-configuration is
     * excluded, as in WithoutRedisTest.
     */
    @Autowired(required = false)
    protected StringRedisTemplate redis;
    /**
     * The spy wraps the real service, so users load as usual while verify counts calls.
     */
    @SpyBean
    protected ExampleApplication.ExampleUserDetailsService userDetailsService;

    protected String token(String username, long expiresAt) {
        // A random id keeps tokens distinct. JWT expiry has whole-second precision, so two logins
        // for bob in the same second would otherwise give identical strings.
        return Jwts.builder().setId(UUID.randomUUID().toString()).setSubject(username)
                .setExpiration(new Date(expiresAt))
                .signWith(SignatureAlgorithm.HS256, jwtProperties.getSecret().getBytes(StandardCharsets.UTF_8))
                .compact();
    }

    /** As the login service does. */
    protected String login(String username, long whitelistedUntil) {
        // The JWT always expires in an hour and whitelistedUntil sets only the Redis entries, so a
        // past value gives a valid token with an expired whitelist entry.
        String token = token(username, System.currentTimeMillis() + 3600_000L);
        redis.opsForZSet().add(key("jwt_token_white_list"), token, whitelistedUntil);
        redis.opsForHash().put(key("username_to_token_key:" + username), token, String.valueOf(whitelistedUntil));
        return token;
    }

    protected String key(String name) {
        // With prefix p, key("jwt_token_white_list") is "p:jwt_token_white_list".
        return String.format("%s:%s", cacheProperties.getPrefix(), name);
    }

    protected ResultActions call(MockHttpServletRequestBuilder request, String token) throws Exception {
        return mvc.perform(request.header(jwtProperties.getTokenHead(), token));
    }

    protected ResultActions getUser(String token) throws Exception {
        return call(get("/user"), token);
    }
}
