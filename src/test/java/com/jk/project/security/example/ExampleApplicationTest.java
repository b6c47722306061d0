package com.jk.project.security.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jk.project.security.exception.AuthException;
import org.junit.jupiter.api.Test;

class ExampleApplicationTest extends ExampleTestSupport {

    private final long inAnHour = System.currentTimeMillis() + 3600_000L;

    @Test
    void whitelistedTokenIsAuthenticatedAndItsUserCached() throws Exception {
        redis.delete(key("auth_user_key:alice"));
        String token = login("alice", inAnHour);
        getUser(token).andExpect(status().isOk()).andExpect(content().json("{'id':1,'username':'alice',"
                + "'phone':'13800000001','current_user_id':'1','current_user_name':'alice'}"));
        assertThat(redis.hasKey(key("auth_user_key:alice"))).isTrue();

        getUser(token).andExpect(status().isOk()).andExpect(jsonPath("$.phone").value("13800000001"));
        verify(userDetailsService, times(1)).loadUserByUsername("alice");
    }

    @Test
    void validTokenOffTheWhitelistIsGone() throws Exception {
        getUser(token("alice", inAnHour)).andExpect(status().isGone())
                .andExpect(jsonPath("$.code").value("410"))
                .andExpect(jsonPath("$.msg").value(AuthException.AuthError.GONE.ofException().getMessage()));
    }

    @Test
    void requestsThatDoNotAuthenticateAreForbidden() throws Exception {
        String expired = token("alice", System.currentTimeMillis() - 1000);
        redis.opsForZSet().add(key("jwt_token_white_list"), expired, inAnHour);
        getUser(expired).andExpect(status().isForbidden());
        getUser("not-a-token").andExpect(status().isForbidden());
        getUser(login("carol", inAnHour)).andExpect(status().isForbidden());
        getUser(login("alice", System.currentTimeMillis() - 1000)).andExpect(status().isForbidden());
        mvc.perform(get("/user")).andExpect(status().isForbidden());
    }

    @Test
    void withoutCheckExpireTheTokenAloneDecides() throws Exception {
        String passed = login("bob", System.currentTimeMillis() - 1000);
        jwtProperties.setCheckExpire(false);
        try {
            getUser(token("bob", inAnHour)).andExpect(status().isOk());
            assertThat(redis.opsForZSet().score(key("jwt_token_white_list"), passed)).isNull();
            getUser(token("bob", System.currentTimeMillis() - 1000)).andExpect(status().isForbidden());
        } finally {
            jwtProperties.setCheckExpire(true);
        }
    }
}
