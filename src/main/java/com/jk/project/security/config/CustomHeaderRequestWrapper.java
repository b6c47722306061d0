/*
 * Overlays a map of added headers on the wrapped request: each header lookup checks the map first
 * and falls back to the request.
 */
package com.jk.project.security.config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可添加请求头的请求包装，添加的头对其后的过滤器和控制器可见
 */
public class CustomHeaderRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Case-insensitive keys match servlet header lookup, so getHeader("Current_User_Id") finds a
     * header added as "current_user_id", and adding that name again replaces the value.
     */
    private final Map<String, String> customHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public CustomHeaderRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public void addHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        return customHeaders.containsKey(name) ? customHeaders.get(name) : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // An added header hides every value the request had under that name, leaving just the
        // added one.
        return customHeaders.containsKey(name)
                ? Collections.enumeration(Collections.singletonList(customHeaders.get(name))) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        List<String> names = Collections.list(super.getHeaderNames());
        names.addAll(customHeaders.keySet());
        return Collections.enumeration(names);
    }
}
