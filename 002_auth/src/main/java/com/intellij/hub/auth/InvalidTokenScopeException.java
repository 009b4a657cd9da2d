package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;

/**
 * A token whose scope does not hold the service that checks it.
 */
public class InvalidTokenScopeException extends InvalidTokenException {

  public InvalidTokenScopeException(String description) {
    super(VerifyTokenErrorCode.INVALID_TOKEN_SCOPE, description);
  }
}
