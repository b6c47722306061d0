/*
 * Keeps role names and account flags as plain properties that fastjson can write and read back.
 * The four flags start true, so a user built without setting them counts as usable.
 */
package com.jk.project.security.model;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import lombok.Getter;
import lombok.Setter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 登录用户，可由 fastjson 写入缓存并读回；权限以 roles 中的名字保存
 */
@Getter
@Setter
public class SecurityUser implements UserDetails {

    private Long currentUserId;

    private String username;

    private String password;

    private List<String> roles = new ArrayList<>();

    private boolean accountNonExpired = true;

    private boolean accountNonLocked = true;

    private boolean credentialsNonExpired = true;

    private boolean enabled = true;

    @Override
    @JSONField(serialize = false)
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Rebuilt from roles on each call and left out of JSON, e.g. roles [ROLE_USER] gives one
        // ROLE_USER authority.
        return roles.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }
}
