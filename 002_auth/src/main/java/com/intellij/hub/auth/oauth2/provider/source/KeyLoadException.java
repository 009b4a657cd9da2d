package com.intellij.hub.auth.oauth2.provider.source;

import com.intellij.hub.auth.OAuthException;
import com.intellij.hub.core.Error;

/**
 * The public key to verify tokens with could not be loaded, so no token can be verified now.
 */
public class KeyLoadException extends OAuthException {

  public KeyLoadException(Throwable cause) {
    super("Failed to load the public key: " + cause.getMessage(), cause);
  }

  public KeyLoadException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public Error getOAuthError() {
    return new KeyLoadError(500, getMessage(), getCause() != null ? getCause().getMessage() : null);
  }
}
