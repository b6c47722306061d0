/*
 * Boots an application with this module's auto-configuration. It exposes endpoints that read the
 * current user through SecurityUtils and call its deregistration and custom-user operations, and
 * it supplies the UserDetailsService that authentication loads users from.
 */
package com.jk.project.security.example;

import com.jk.project.security.model.LoginUser;
import com.jk.project.security.utils.SecurityUtils;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * 示例应用：加载本模块的 Web 应用，提供用户和一个返回当前用户的控制器
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 当前用户及过滤器添加的请求头
     */
    @GetMapping("/user")
    public Map<String, Object> user(@RequestHeader("current_user_id") String headerUserId,
                                    @RequestHeader("current_user_name") String headerUserName) {
        // LinkedHashMap keeps the keys in insertion order in the JSON reply.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", SecurityUtils.getCurrentUserId());
        result.put("username", SecurityUtils.getCurrentUsername());
        result.put("phone", SecurityUtils.getCurrentUserPhone());
        // Echoes the current_user_id and current_user_name headers. Both are required, so a
        // request reaching here without them gets 400; the tests find them set, e.g. "1" and
        // "alice".
        result.put("current_user_id", headerUserId);
        result.put("current_user_name", headerUserName);
        return result;
    }

    /**
     * The ${jwt.token-head} placeholder resolves to the configured header name, so token is that
     * header's whole value.
     */
    @PostMapping("/user/deregister-device")
    public void deregisterDevice(@RequestHeader("${jwt.token-head}") String token) {
        // Logs off only this token while the user's other tokens stay valid, as
        // deregisterDeviceLogsOffThatTokenOnly shows.
        SecurityUtils.deregisterDevice(SecurityUtils.getCurrentUsername(), token);
    }

    @PostMapping("/user/deregister")
    public void deregister() {
        // Logs off every token of the user and drops the cached users, as
        // deregisterLogsOffEveryToken shows.
        SecurityUtils.deregister(SecurityUtils.getCurrentUsername());
    }

    @PutMapping("/user/custom")
    public LoginUser setCustomizeUser(@RequestBody LoginUser user) {
        return SecurityUtils.setCustomizeUser(user);
    }

    @GetMapping("/user/custom")
    public LoginUser getCustomizeUser() {
        return SecurityUtils.getCustomizeUser(LoginUser.class);
    }

    /**
     * 已知用户 alice 与 bob，其他用户名不存在
     */
    @Component
    public static class ExampleUserDetailsService implements UserDetailsService {

        @Override
        public LoginUser loadUserByUsername(String username) {
            // alice maps to 1, bob to 2, and any other name to null, which throws
            // UsernameNotFoundException.
            Long id = "alice".equals(username) ? 1L : "bob".equals(username) ? 2L : null;
            if (null == id) {
                throw new UsernameNotFoundException(username);
            }
            LoginUser user = new LoginUser();
            user.setCurrentUserId(id);
            user.setUsername(username);
            // Gives "13800000001" for id 1 and "13800000002" for id 2, the phones the tests
            // expect.
            user.setPhone("1380000000" + id);
            user.setRoles(Collections.singletonList("ROLE_USER"));
            return user;
        }
    }
}
