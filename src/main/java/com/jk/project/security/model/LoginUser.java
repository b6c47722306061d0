/*
 * Adds a phone number, which the example service fills per user.
 */
package com.jk.project.security.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 带手机号的登录用户
 */
@Getter
@Setter
public class LoginUser extends SecurityUser {

    private String phone;
}
