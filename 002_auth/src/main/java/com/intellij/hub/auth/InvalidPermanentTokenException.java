package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;

/**
 * A permanent token that is unknown, revoked or presented with another user's or token's name.
 */
public class InvalidPermanentTokenException extends InvalidTokenException {

  public InvalidPermanentTokenException(VerifyTokenErrorCode code, String description) {
    super(code, description);
  }
}
