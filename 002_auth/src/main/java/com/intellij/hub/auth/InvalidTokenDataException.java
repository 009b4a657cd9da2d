package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;

/**
 * A token of the right scheme whose value cannot be decoded.
 */
public class InvalidTokenDataException extends InvalidTokenException {

  public InvalidTokenDataException(String description) {
    super(VerifyTokenErrorCode.INVALID_TOKEN_DATA, description);
  }

  public InvalidTokenDataException(String description, Throwable cause) {
    super(VerifyTokenErrorCode.INVALID_TOKEN_DATA, description, cause);
  }
}
