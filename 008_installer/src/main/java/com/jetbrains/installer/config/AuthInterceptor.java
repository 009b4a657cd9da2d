package com.jetbrains.installer.config;

import com.jetbrains.bundle.util.auth.Authenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Lets a wizard request reach its controller only when the authenticator accepts it; a refused
 * request has already been answered by the authenticator.
 */
public class AuthInterceptor extends HandlerInterceptorAdapter {
  @NotNull
  private final Authenticator authenticator;

  public AuthInterceptor(@NotNull Authenticator authenticator) {
    this.authenticator = authenticator;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    return authenticator.authenticate(request, response);
  }
}
