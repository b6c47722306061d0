/*
 * Parses tokens with the configured secret into claims: the subject gives the user name and the
 * expiry decides validity. Both readers go through getClaimsFromToken, so bad tokens reach them as
 * claims rather than exceptions.
 */
package com.jk.project.security.utils;

import com.jk.project.security.properties.JwtProperties;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import lombok.AllArgsConstructor;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * JWT 工具类，token 以 jwt.secret 做 HMAC 签名
 */
@AllArgsConstructor
public class JwtTokenUtil {

    private final JwtProperties properties;

    /**
     * 从 token 中获取负载；已过期的 token 仍给出其负载，无法解析的给出不含过期时间的空负载
     */
    public Claims getClaimsFromToken(String token) {
        try {
            return Jwts.parser()
                    .setSigningKey(properties.getSecret().getBytes(StandardCharsets.UTF_8))
                    .parseClaimsJws(token)
                    .getBody();
        } catch (ExpiredJwtException e) {
            // Lets getUserNameFromToken still name the user of an expired token, while
            // validateToken rejects it through the expiry test.
            return e.getClaims();
        } catch (JwtException | IllegalArgumentException e) {
            // Empty claims, e.g. for "not-a-token", have a null subject and expiration.
            return Jwts.claims();
        }
    }

    /**
     * 从 token 中获取登录用户名，无法解析时为 null
     */
    public String getUserNameFromToken(String token) {
        return getClaimsFromToken(token).getSubject();
    }

    /**
     * token 属于该用户且未过期
     */
    public boolean validateToken(String token, UserDetails userDetails) {
        Claims claims = getClaimsFromToken(token);
        // Example: alice's token that expired a second ago keeps its claims and the name matches,
        // but after(now) is false.
        return userDetails.getUsername().equals(claims.getSubject())
                && claims.getExpiration() != null && claims.getExpiration().after(new Date());
    }
}
