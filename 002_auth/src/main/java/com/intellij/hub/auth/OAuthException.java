package com.intellij.hub.auth;

import com.intellij.hub.core.Error;

/**
 * An exception that carries the OAuth error to report to the client.
 */
public abstract class OAuthException extends Exception {

  protected OAuthException(String message) {
    super(message);
  }

  protected OAuthException(String message, Throwable cause) {
    super(message, cause);
  }

  public abstract Error getOAuthError();
}
