/*
 * Runs once per request: it reads a JWT from the header named by the configured token head, checks
 * it against a Redis sorted-set whitelist, and on success puts an authenticated token into the
 * Spring Security context. User details come first from the context cache under a prefixed
 * auth_user_key entry, and otherwise from the UserDetailsService, which then fills that cache.
 * When validateToken throws AuthException, the request ends with status 410 and a JSON error body.
 * After authentication the request is wrapped so that code further down sees the current user id
 * and name as headers.
 */
package com.jk.project.security.filter;

import com.alibaba.fastjson.JSON;
import com.jk.project.security.cache.AuthenticationContext;
import com.jk.project.security.cache.redis.RedisTemplateFactory;
import com.jk.project.security.config.CustomHeaderRequestWrapper;
import com.jk.project.security.exception.AuthException;
import com.jk.project.security.model.AuthErrorResponseBean;
import com.jk.project.security.model.SecurityUser;
import com.jk.project.security.properties.AuthCacheProperties;
import com.jk.project.security.properties.AuthProperties;
import com.jk.project.security.properties.JwtProperties;
import com.jk.project.security.utils.JwtTokenUtil;
import com.jk.project.security.utils.SecurityUtils;

import io.jsonwebtoken.Claims;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * JWT登录授权过滤器
 */
public class JwtAuthenticationTokenFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationTokenFilter.class);
    
    @Autowired
    private UserDetailsService userDetailsService;
    @Autowired
    private JwtTokenUtil jwtTokenUtil;
    @Autowired
    private JwtProperties properties;
  
    @Autowired
    private AuthProperties authProperties;

	@Autowired
	private AuthCacheProperties authCacheProperties;

	@Autowired
	AuthenticationContext context;
     
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		String tokenHead = properties.getTokenHead();
		// The whole header value is used as the token, with no prefix stripped.
		String authToken = request.getHeader(tokenHead);
		if (authToken != null) {
			// The username is read before validation, but it is used for lookup only once
			// validation passes.
			String username = jwtTokenUtil.getUserNameFromToken(authToken);
			log.info("checking username:{}", username);
			Boolean validToken = false;
			try{
				validToken = validateToken(authToken);
			}catch (AuthException e){
				// Only the AuthException from validateToken lands here. The status is 410 whatever
				// the error code, which travels in the JSON body, and returning skips the rest of
				// the filter chain.
				response.setStatus(HttpServletResponse.SC_GONE);
				response.setHeader("Cache-Control", "no-cache");
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json");
				response.getWriter().println(JSON.toJSONString(
						AuthErrorResponseBean.of(e.getErrorCode(), e.getMessage())));
				return;
			}
			// The null-authentication check stops an authentication already set earlier in the
			// chain from being overwritten.
			if (validToken && username != null && SecurityContextHolder.getContext().getAuthentication() == null) {
				// Example: prefix "app" and user "alice" give "app:auth_user_key:alice".
				String realKey = String.format("%s:auth_user_key:%s", authCacheProperties.getPrefix(), username);
				UserDetails userDetails = context.finalGet(realKey, SecurityUser.class);
				if (null == userDetails){
					try {
						userDetails = userDetailsService.loadUserByUsername(username);
						// 604800000 ms is seven days. A load failure is only logged and leaves
						// userDetails null, so the request goes on unauthenticated.
						context.finalPutWithExpiredMillisecond(realKey,userDetails,604800000L);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				// JwtTokenUtil checks the token a second time, against the loaded user details.
				if (null != userDetails && jwtTokenUtil.validateToken(authToken, userDetails)) {
					UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
							userDetails, null, userDetails.getAuthorities());
					authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
					log.info("authenticated user:{}", username);
					SecurityContextHolder.getContext().setAuthentication(authentication);
					// Must run after setAuthentication, because the wrapper reads the user id and
					// name from the security context. The wrapped request replaces the original
					// for the rest of the chain.
					request = populateLoginUserToHeader(request);
				}
			}
		}
		chain.doFilter(request, response);
	}

	private HttpServletRequest populateLoginUserToHeader(HttpServletRequest request) {

		CustomHeaderRequestWrapper headerRequestWrapper = new CustomHeaderRequestWrapper(request);
		// getCurrentUserId casts the principal to SecurityUser.
		headerRequestWrapper.addHeader("current_user_id", String.valueOf(SecurityUtils.getCurrentUserId())); //用户ID
		headerRequestWrapper.addHeader("current_user_name", SecurityUtils.getCurrentUsername());
		return headerRequestWrapper;
	}

	/**
	 * Returns true to accept, false to reject without an error response, or throws GONE when the
	 * whitelist has no score for the token. Scores are expiry times in epoch milliseconds, so
	 * removeRangeByScore(0, now) prunes entries that have already expired.
	 */
	private boolean validateToken(String authToken) {

		RedisTemplate<String, Object> redisTemplate =
				RedisTemplateFactory.getInstance().getRedisTemplate();

		// With no Redis template available, every token passes this check.
		if (null==redisTemplate){
			return true;
		}

		long now = System.currentTimeMillis();

		ZSetOperations<String, Object> opsForZSet = redisTemplate.opsForZSet();

		String tokenCache = String.format("%s:jwt_token_white_list", authCacheProperties.getPrefix());

		// With expiry checking off, expired whitelist entries are still pruned, but the token is
		// accepted without being looked up.
		if (!this.properties.isCheckExpire()) {
			opsForZSet.removeRangeByScore(tokenCache, 0, now);
			return true;
		}
		Claims claimsFromToken = this.jwtTokenUtil.getClaimsFromToken(authToken);

		// A token without an expiration claim maps to 0 and is rejected just below.
		Long expireTime = Optional.ofNullable(claimsFromToken.getExpiration()).map(Date::getTime).orElse(0L);

		if (expireTime < System.currentTimeMillis()) {
			return false;
		}

		// Example: score 1000 with now 1500 means the whitelisted expiry has passed, so the token
		// is rejected after pruning.
		Double expirationTime = opsForZSet.score(tokenCache, authToken);

		// No score means the token is not in the whitelist, for example after
		// SecurityUtils.deregister or deregisterDevice removed it.
		if (null == expirationTime) {
			opsForZSet.removeRangeByScore(tokenCache, 0, now);
			throw new AuthException(AuthException.AuthError.GONE);
		}

		if (expirationTime.longValue() < now) {
			opsForZSet.removeRangeByScore(tokenCache, 0, now);
			return false;
		}

		return true;
	}
}
