/*
 * Lists the token endpoint's error codes with their wire strings, HTTP statuses and default
 * descriptions. Unlike the authorization endpoint's codes, this enum also offers a one-argument
 * createError that builds the documentation link itself from DOC_PREFIX and the wire code.
 */
package com.intellij.hub.auth.oauth2.error;

import com.intellij.hub.core.Error;
import com.intellij.hub.core.URIHelper;

import java.net.URI;

/**
 * The errors of the token endpoint (RFC 6749, section 5.2).
 */
public enum OAuthTokenErrorCode implements OAuthErrorCode {
  INVALID_REQUEST("invalid_request", 400, "The request is missing a required parameter, includes an unsupported parameter value, repeats a parameter or is otherwise malformed"),
  /**
   * INVALID_CLIENT is the only 401 in this enum; every other token error is answered with 400.
   */
  INVALID_CLIENT("invalid_client", 401, "Client authentication failed"),
  INVALID_GRANT("invalid_grant", 400, "The provided authorization grant or refresh token is invalid, expired, revoked or was issued to another client"),
  UNAUTHORIZED_CLIENT("unauthorized_client", 400, "The authenticated client is not authorized to use this authorization grant type"),
  UNSUPPORTED_GRANT_TYPE("unsupported_grant_type", 400, "The authorization grant type is not supported"),
  INVALID_SCOPE("invalid_scope", 400, "The requested scope is invalid, unknown, malformed or exceeds the scope granted by the resource owner");

  /** The documentation page of these errors. */
  public static final String DOC_PREFIX = "OAuth-2.0-Token-Errors";

  /**
   * code is what clients match on, so renaming a constant is harmless but changing this string is
   * not.
   */
  private final String code;
  private final int statusCode;
  private final String description;

  OAuthTokenErrorCode(String code, int statusCode, String description) {
    this.code = code;
    this.statusCode = statusCode;
    this.description = description;
  }

  @Override
  public String getASCIICode() {
    return code;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public String getDescription() {
    return description;
  }

  /**
   * The error of this code with the description (the code's own when null or empty), linking to
   * its documentation.
   */
  public Error createError(String description) {
    // URIHelper joins DOC_PREFIX and the wire code, so INVALID_GRANT passes
    // "OAuth-2.0-Token-Errors" and "invalid_grant"; URI.create throws IllegalArgumentException if
    // the result is not a valid URI.
    return createError(description, URI.create(URIHelper.getHubDocsOAuthErrorURI(DOC_PREFIX, code)));
  }
}
