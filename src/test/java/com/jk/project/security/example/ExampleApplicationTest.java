/*
 * Drives the /user endpoints through MockMvc against Redis, seeding whitelist and token-map
 * entries with login and then reading keys to check what authentication, caching and
 * deregistration left behind. The expected statuses are 200 when authenticated, 410 for a signed
 * token missing from the whitelist, and 403 for anything that does not authenticate.
 */
package com.jk.project.security.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jk.project.security.exception.AuthException;
import com.jk.project.security.utils.SecurityUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ExampleApplicationTest extends ExampleTestSupport {

    /**
     * Computed when each test instance is created, and used both as JWT expiry and as whitelist
     * score.
     */
    private final long inAnHour = System.currentTimeMillis() + 3600_000L;
    private final long passed = System.currentTimeMillis() - 1000L;

    @Test
    void whitelistedTokenIsAuthenticatedAndItsUserCached() throws Exception {
        // Dropped so the first request must load alice through the service.
        redis.delete(key("auth_user_key:alice"));
        String token = login("alice", inAnHour);
        getUser(token).andExpect(status().isOk()).andExpect(content().json("{'id':1,'username':'alice',"
                + "'phone':'13800000001','current_user_id':'1','current_user_name':'alice'}"));
        assertThat(redis.hasKey(key("auth_user_key:alice"))).isTrue();

        getUser(token).andExpect(status().isOk()).andExpect(jsonPath("$.phone").value("13800000001"));
        // One load for two requests shows the second user came from the cache.
        verify(userDetailsService, times(1)).loadUserByUsername("alice");
    }

    @Test
    void validTokenOffTheWhitelistIsGone() throws Exception {
        // Signed and unexpired but never whitelisted, so the answer is 410 with code "410" and the
        // GONE message.
        getUser(token("alice", inAnHour)).andExpect(status().isGone())
                .andExpect(jsonPath("$.code").value("410"))
                .andExpect(jsonPath("$.msg").value(AuthException.AuthError.GONE.ofException().getMessage()));
    }

    @Test
    void requestsThatDoNotAuthenticateAreForbidden() throws Exception {
        String expired = token("alice", passed);
        // Whitelisted for an hour, yet the JWT itself has expired, so the whitelist alone does not
        // authenticate.
        redis.opsForZSet().add(key("jwt_token_white_list"), expired, inAnHour);
        getUser(expired).andExpect(status().isForbidden());
        getUser("not-a-token").andExpect(status().isForbidden());
        // carol is unknown to the service, and the next line's token is valid but its whitelist
        // score lies in the past.
        getUser(login("carol", inAnHour)).andExpect(status().isForbidden());
        getUser(login("alice", passed)).andExpect(status().isForbidden());
        // No token header at all.
        mvc.perform(get("/user")).andExpect(status().isForbidden());
    }

    @Test
    void withoutCheckExpireTheTokenAloneDecides() throws Exception {
        // Whitelisted with a past score before the check is turned off.
        String pruned = login("bob", passed);
        jwtProperties.setCheckExpire(false);
        try {
            getUser(token("bob", inAnHour)).andExpect(status().isOk());
            // The past entry was removed during the request even with the check off.
            assertThat(redis.opsForZSet().score(key("jwt_token_white_list"), pruned)).isNull();
            getUser(token("bob", passed)).andExpect(status().isForbidden());
        } finally {
            // Restored because jwtProperties is a bean of the reused context.
            jwtProperties.setCheckExpire(true);
        }
    }

    @Test
    void currentUserWithNobodyAuthenticatedIsUnauthorized() {
        // No request is in progress, so nobody is authenticated and errorCode is "401".
        assertThatThrownBy(SecurityUtils::getCurrentUser).isInstanceOf(AuthException.class)
                .extracting("errorCode").isEqualTo("401");
    }

    @Test
    void deregisterDeviceLogsOffThatTokenOnly() throws Exception {
        String device = login("bob", inAnHour);
        String other = login("bob", inAnHour);
        call(post("/user/deregister-device"), device).andExpect(status().isOk());
        assertThat(redis.opsForHash().hasKey(key("username_to_token_key:bob"), device)).isFalse();
        // Deregistering a device also drops bob's cached user.
        assertThat(redis.hasKey(key("auth_user_key:bob"))).isFalse();
        getUser(device).andExpect(status().isGone());
        getUser(other).andExpect(status().isOk());
    }

    @Test
    void deregisterLogsOffEveryToken() throws Exception {
        String first = login("alice", inAnHour);
        String second = login("alice", inAnHour);
        // Seeds a custom user for alice's id 1 so its removal can be checked.
        redis.opsForValue().set(key("cust_user_key:1"), "{}");
        call(post("/user/deregister"), first).andExpect(status().isOk());
        assertThat(redis.hasKey(key("username_to_token_key:alice"))).isFalse();
        assertThat(redis.hasKey(key("auth_user_key:alice"))).isFalse();
        assertThat(redis.hasKey(key("cust_user_key:1"))).isFalse();
        getUser(first).andExpect(status().isGone());
        getUser(second).andExpect(status().isGone());
    }

    @Test
    void customUserIsStoredAndFallsBackToTheCachedUser() throws Exception {
        String token = login("bob", inAnHour);
        // Removed so the first GET falls back to bob's cached user and stores it under
        // cust_user_key:2.
        redis.delete(key("cust_user_key:2"));
        call(get("/user/custom"), token).andExpect(jsonPath("$.phone").value("13800000002"));
        assertThat(redis.hasKey(key("cust_user_key:2"))).isTrue();
        // Only phone is sent, and the next GET returns the stored 555 instead of the cached phone.
        call(put("/user/custom").contentType(MediaType.APPLICATION_JSON).content("{\"phone\":\"555\"}"), token)
                .andExpect(status().isOk());
        call(get("/user/custom"), token).andExpect(jsonPath("$.phone").value("555"));
    }
}
