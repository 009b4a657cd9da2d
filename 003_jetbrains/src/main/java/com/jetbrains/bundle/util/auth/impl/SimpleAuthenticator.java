package com.jetbrains.bundle.util.auth.impl;

import com.jetbrains.bundle.util.auth.AuthService;
import com.jetbrains.bundle.util.auth.Authenticator;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Token authentication. The token is taken from the "Authorization: Bearer &lt;token&gt;" header,
 * else from the request parameter {@value #TOKEN_PARAMETER}, else from the cookie
 * {@value #TOKEN_COOKIE}. A token accepted from the header or the parameter is also set as that
 * cookie (HttpOnly, for the application's context path), so a browser opened on a URL carrying the
 * token stays authenticated. A request without a valid token is answered with 401.
 */
public class SimpleAuthenticator implements Authenticator {
  public static final String TOKEN_PARAMETER = "token";
  public static final String TOKEN_COOKIE = "jetbrains.bundle.auth.token";
  private static final String BEARER_PREFIX = "Bearer ";

  @NotNull
  private final AuthService authService;

  public SimpleAuthenticator(@NotNull AuthService authService) {
    this.authService = authService;
  }

  @Override
  public boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String token = getHeaderToken(request);
    if (token == null) {
      token = request.getParameter(TOKEN_PARAMETER);
    }
    if (token != null) {
      if (authService.isValidToken(token)) {
        final Cookie cookie = new Cookie(TOKEN_COOKIE, token);
        cookie.setHttpOnly(true);
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        response.addCookie(cookie);
        return true;
      }
    } else if (authService.isValidToken(getCookieToken(request))) {
      return true;
    }
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication token is missing or invalid");
    return false;
  }

  @Nullable
  private static String getHeaderToken(@NotNull HttpServletRequest request) {
    final String header = request.getHeader("Authorization");
    if (header != null && header.startsWith(BEARER_PREFIX)) {
      return header.substring(BEARER_PREFIX.length()).trim();
    }
    return null;
  }

  @Nullable
  private static String getCookieToken(@NotNull HttpServletRequest request) {
    final Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (TOKEN_COOKIE.equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }
}
