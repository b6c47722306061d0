/*
 * Serialised as fields code and msg, e.g. code "410" for a gone token.
 */
package com.jk.project.security.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 认证失败时的 JSON 响应体
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class AuthErrorResponseBean {

    private String code;

    private String msg;
}
