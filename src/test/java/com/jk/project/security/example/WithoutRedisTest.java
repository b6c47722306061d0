/*
 * Starts a context without Redis auto-configuration and checks that a bare signed token still
 * authenticates, with the user loaded on every request since nothing is cached.
 */
package com.jk.project.security.example;

import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jk.project.security.cache.redis.RedisTemplateFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(properties = "spring.autoconfigure.exclude="
        + "org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration")
class WithoutRedisTest extends ExampleTestSupport {

    /** What an earlier context with Redis in this JVM leaves in the shared factory. */
    @BeforeAll
    static void anotherContextFilledTheFactory() {
        // Set before the context starts. These templates have no connection, and the
        // auto-configuration constructor overwrites them with null when the context starts.
        RedisTemplateFactory.getInstance().setRedisTemplate(new RedisTemplate<>());
        RedisTemplateFactory.getInstance().setStringRedisTemplate(new StringRedisTemplate());
    }

    @Test
    void authenticatesWithoutWhitelistLoadingTheUserEachTime() throws Exception {
        String token = token("alice", System.currentTimeMillis() + 3600_000L);
        getUser(token).andExpect(status().isOk()).andExpect(jsonPath("$.phone").value("13800000001"));
        getUser(token).andExpect(status().isOk());
        // Two requests give two loads: nothing is cached and no whitelist check applies, since the
        // token was never whitelisted.
        verify(userDetailsService, times(2)).loadUserByUsername("alice");
    }
}
