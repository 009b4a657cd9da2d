/*
 * Builds the token endpoint's refusals as exceptions, each static factory pairing one
 * OAuthTokenErrorCode with a fixed or lightly formatted message. The constructor hands the token
 * errors' documentation prefix to the superclass with the code and description. The factories
 * follow the code groups: a missing parameter gives INVALID_REQUEST, scope and license problems
 * give INVALID_SCOPE, failed client authentication gives INVALID_CLIENT, and bad codes, refresh
 * tokens, users or credentials give INVALID_GRANT. Only invalidAuthHeader keeps an underlying
 * cause.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode;

import java.util.Arrays;

/**
 * A request to the token endpoint that is refused; its error is answered as JSON.
 */
public class OAuthTokenValidationException extends OAuthValidationException {

  public OAuthTokenValidationException(OAuthTokenErrorCode code, String description) {
    super(code, description, OAuthTokenErrorCode.DOC_PREFIX);
  }

  public static OAuthTokenValidationException missingParameter(String name) {
    // The parameter name is put into the message as given, so missingParameter("code") reads
    // "Parameter code is required".
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_REQUEST, "Parameter " + name + " is required");
  }

  public static OAuthTokenValidationException invalidScope(String message) {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_SCOPE, message);
  }

  public static OAuthTokenValidationException unknownScope(String... scope) {
    // Arrays.toString renders the varargs as a bracketed list, so unknownScope("a", "b") reads
    // "Unknown scope [a, b]", and a call with no arguments reads "Unknown scope []".
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_SCOPE, "Unknown scope " + Arrays.toString(scope));
  }

  public static OAuthTokenValidationException inaccessibleScope() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_SCOPE, "Requested scope exceeds the scope granted by the resource owner");
  }

  public static OAuthTokenValidationException userHasNoLicense(String serviceName) {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_SCOPE, "User has no license for " + serviceName);
  }

  public static OAuthTokenValidationException missingAuthHeader() {
    // INVALID_CLIENT is the one token error answered with 401; the other factories here give 400.
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_CLIENT, "Client credentials are missing");
  }

  public static OAuthTokenValidationException invalidAuthHeader(InvalidTokenException cause) {
    OAuthTokenValidationException ex = new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_CLIENT, "Authorization header is invalid: " + cause.getMessage());
    // initCause runs once, right after construction, so the header's parse failure stays in the
    // stack trace; Java throws IllegalStateException if a cause was already set.
    ex.initCause(cause);
    return ex;
  }

  public static OAuthTokenValidationException unknownService(String clientId) {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_CLIENT, "Unknown service " + clientId);
  }

  public static OAuthTokenValidationException invalidServiceSecret() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_CLIENT, "Service secret is invalid");
  }

  public static OAuthTokenValidationException wrongClient() {
    // This is INVALID_GRANT, not INVALID_CLIENT, because the client itself authenticated and the
    // refresh token is what belongs elsewhere.
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "Refresh token was issued to another client");
  }

  public static OAuthTokenValidationException unknownRefreshToken() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "Refresh token is unknown or revoked");
  }

  public static OAuthTokenValidationException invalidAuthCode() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "Authorization code was issued to another client or for another redirect URI");
  }

  public static OAuthTokenValidationException unknownAuthCode() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "Authorization code is unknown or expired");
  }

  public static OAuthTokenValidationException bannedUser() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "User is banned");
  }

  public static OAuthTokenValidationException userEmailIsNotVerified() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "User email is not verified");
  }

  public static OAuthTokenValidationException invalidCredentials() {
    // A user's wrong password is a grant failure; INVALID_CLIENT is kept for the client's own id
    // and secret.
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "Invalid username or password");
  }

  public static OAuthTokenValidationException invalidGrant() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.INVALID_GRANT, "Grant type is missing or not supported");
  }
}
