/*
 * Lists the authorization endpoint's error codes, each tying the code sent on the wire to an HTTP
 * status and a default description that the OAuthErrorCode getters return unchanged.
 */
package com.intellij.hub.auth.oauth2.error;

/**
 * The errors of the authorization endpoint (RFC 6749, section 4.1.2.1, and OpenID Connect Core,
 * section 3.1.2.6). They are sent back to the client's redirect URI.
 */
public enum OAuthClientErrorCode implements OAuthErrorCode {
  INVALID_REQUEST("invalid_request", 400, "The request is missing a required parameter, includes an invalid parameter value, includes a parameter more than once or is otherwise malformed"),
  UNAUTHORIZED_CLIENT("unauthorized_client", 400, "The client is not authorized to request an authorization code using this method"),
  /**
   * ACCESS_DENIED (403) and LOGIN_REQUIRED (401) are the only entries whose status is not 400.
   */
  ACCESS_DENIED("access_denied", 403, "The resource owner or authorization server denied the request"),
  UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type", 400, "The authorization server does not support obtaining an authorization code using this method"),
  INVALID_SCOPE("invalid_scope", 400, "The requested scope is invalid, unknown or malformed"),
  LOGIN_REQUIRED("login_required", 401, "The authorization server requires end-user authentication"),
  REQUEST_NOT_SUPPORTED("request_not_supported", 400, "The request parameter is not supported"),
  REQUEST_URI_NOT_SUPPORTED("request_uri_not_supported", 400, "The request_uri parameter is not supported");

  /** The documentation page of these errors. */
  public static final String DOC_PREFIX = "OAuth-2.0-Authorization-Errors";

  /**
   * code is the lowercase wire string, such as "invalid_scope"; it is returned by getASCIICode and
   * differs from the constant's name().
   */
  private final String code;
  private final int statusCode;
  private final String description;

  /**
   * Every constant passes all three values, so none of the getters returns a default.
   */
  OAuthClientErrorCode(String code, int statusCode, String description) {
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
}
