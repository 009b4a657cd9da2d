package com.jetbrains.bundle.util.auth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates an HTTP request before it is handled.
 */
public interface Authenticator {
  /**
   * @return true when the request may proceed; false when it was refused, in which case the
   * response has already been answered
   */
  boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
