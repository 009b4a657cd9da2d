package com.intellij.hub.auth.oauth2.error;

import com.intellij.hub.core.Error;

import java.net.URI;

/**
 * An OAuth error code: the code sent on the wire, its HTTP status and its default description.
 */
public interface OAuthErrorCode {

  String getASCIICode();

  int getStatusCode();

  String getDescription();

  /**
   * The error of this code with a custom description (the code's default when null or empty) and
   * a link to its documentation.
   */
  default Error createError(String description, URI uri) {
    return new OAuthError(this, description, uri);
  }
}
