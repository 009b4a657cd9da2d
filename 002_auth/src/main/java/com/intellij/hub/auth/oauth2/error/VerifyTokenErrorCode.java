/*
 * Lists why a resource server refuses a request's token, each with a wire code, an HTTP status and
 * a default description; with no documentation prefix here, callers of createError supply the URI.
 */
package com.intellij.hub.auth.oauth2.error;

/**
 * Why a resource server refuses the token of a request.
 */
public enum VerifyTokenErrorCode implements OAuthErrorCode {
  INVALID_AUTH_HEADER("invalid_auth_header", 401, "Authorization header is invalid"),
  INVALID_TOKEN_DATA("invalid_token_data", 401, "Token can not be decoded"),
  BASIC_AUTH_DISABLED("basic_auth_disabled", 401, "Basic authorization is disabled"),
  UNKNOWN_CLIENT("unknown_client", 401, "Token is issued to an unknown client"),
  TOKEN_EXPIRED("token_expired", 401, "Token is expired"),
  INVALID_SIGNATURE("invalid_signature", 401, "Token signature is invalid"),
  /**
   * INVALID_TOKEN_SCOPE, EMAIL_NOT_VERIFIED and END_USER_AGREEMENT_NOT_ACCEPTED answer 403; every
   * other entry answers 401.
   */
  INVALID_TOKEN_SCOPE("invalid_token_scope", 403, "Token scope does not include the service"),
  /**
   * The wire code's word order differs from the constant name, so clients see
   * "invalid_permanent_token".
   */
  PERMANENT_TOKEN_INVALID("invalid_permanent_token", 401, "Permanent token is invalid"),
  EMAIL_NOT_VERIFIED("email_not_verified", 403, "User email is not verified"),
  END_USER_AGREEMENT_NOT_ACCEPTED("end_user_agreement_not_accepted", 403, "End user agreement is not accepted"),
  USER_DELETED("user_deleted", 401, "User was deleted");

  private final String code;
  private final int statusCode;
  private final String description;

  VerifyTokenErrorCode(String code, int statusCode, String description) {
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
