package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;

/**
 * An Authorization header of an unexpected scheme or shape.
 */
public class InvalidAuthorizationHeaderException extends InvalidTokenException {

  public InvalidAuthorizationHeaderException(String description) {
    super(VerifyTokenErrorCode.INVALID_AUTH_HEADER, description);
  }
}
