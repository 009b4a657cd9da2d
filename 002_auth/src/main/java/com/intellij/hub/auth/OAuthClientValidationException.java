/*
 * Each static factory turns one refused authorization request into an OAuthClientErrorCode and a
 * message built from its arguments. All of them go through the single constructor, which fixes the
 * documentation prefix to OAuthClientErrorCode.DOC_PREFIX, so callers choose only the code and the
 * text. Several factories share a code and differ only in text: INVALID_REQUEST for bad or missing
 * parameters and a bad CSRF code, UNAUTHORIZED_CLIENT for unknown services and redirect URIs,
 * ACCESS_DENIED for refusals tied to the user.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthClientErrorCode;

import java.util.Arrays;

/**
 * A request to the authorization endpoint that is refused. Its error goes back to the client,
 * on its redirect URI when that is known and trusted, else to the error page.
 */
public class OAuthClientValidationException extends OAuthValidationException {

  /**
   * The prefix is the client error codes' own, not the token verification one used by
   * InvalidTokenException.
   */
  public OAuthClientValidationException(OAuthClientErrorCode code, String description) {
    super(code, description, OAuthClientErrorCode.DOC_PREFIX);
  }

  /**
   * The parameter name is put into the text, e.g. "state" gives "Parameter state is required".
   */
  public static OAuthClientValidationException missingParameter(String name) {
    return new OAuthClientValidationException(OAuthClientErrorCode.INVALID_REQUEST, "Parameter " + name + " is required");
  }

  public static OAuthClientValidationException invalidParameter(String name) {
    return new OAuthClientValidationException(OAuthClientErrorCode.INVALID_REQUEST, "Parameter " + name + " has an invalid value");
  }

  /**
   * The rejected value is echoed back; a null one reads "Response type null is not supported".
   */
  public static OAuthClientValidationException invalidResponseType(String responseType) {
    return new OAuthClientValidationException(OAuthClientErrorCode.UNSUPPORTED_RESPONSE_TYPE, "Response type " + responseType + " is not supported");
  }

  /**
   * The caller's message is passed through unchanged as the description.
   */
  public static OAuthClientValidationException invalidScope(String message) {
    return new OAuthClientValidationException(OAuthClientErrorCode.INVALID_SCOPE, message);
  }

  /**
   * Varargs joined by Arrays.toString: ("a", "b") gives "Unknown scope [a, b]", and no arguments
   * give "Unknown scope []".
   */
  public static OAuthClientValidationException unknownScope(String... scope) {
    return new OAuthClientValidationException(OAuthClientErrorCode.INVALID_SCOPE, "Unknown scope " + Arrays.toString(scope));
  }

  public static OAuthClientValidationException unknownService(String clientId) {
    return new OAuthClientValidationException(OAuthClientErrorCode.UNAUTHORIZED_CLIENT, "Unknown service " + clientId);
  }

  public static OAuthClientValidationException serviceHasNoRedirectURI(String serviceName, String redirectUri) {
    // The tail appears only with a redirect URI: ("svc", null) gives "Service svc has no redirect
    // URIs registered", ("svc", "cb") adds ", so cb can not be used".
    return new OAuthClientValidationException(OAuthClientErrorCode.UNAUTHORIZED_CLIENT,
                                              "Service " + serviceName + " has no redirect URIs registered" + (redirectUri != null ? ", so " + redirectUri + " can not be used" : ""));
  }

  public static OAuthClientValidationException unregisteredRedirectURI(String serviceName, String redirectUri) {
    return new OAuthClientValidationException(OAuthClientErrorCode.UNAUTHORIZED_CLIENT,
                                              "Redirect URI " + redirectUri + " is not registered for service " + serviceName);
  }

  /**
   * This factory and the next two pass no description, so the error holds only the code.
   */
  public static OAuthClientValidationException requestNotSupported() {
    return new OAuthClientValidationException(OAuthClientErrorCode.REQUEST_NOT_SUPPORTED, null);
  }

  public static OAuthClientValidationException requestURINotSupported() {
    return new OAuthClientValidationException(OAuthClientErrorCode.REQUEST_URI_NOT_SUPPORTED, null);
  }

  public static OAuthClientValidationException loginRequired() {
    return new OAuthClientValidationException(OAuthClientErrorCode.LOGIN_REQUIRED, null);
  }

  /**
   * The ACCESS_DENIED factories from here on differ only in their text, which tells the client why
   * the user was refused.
   */
  public static OAuthClientValidationException cantGiveGuestOfflineAccess() {
    return new OAuthClientValidationException(OAuthClientErrorCode.ACCESS_DENIED, "Guest can not be given offline access");
  }

  public static OAuthClientValidationException userBanned() {
    return new OAuthClientValidationException(OAuthClientErrorCode.ACCESS_DENIED, "User is banned");
  }

  public static OAuthClientValidationException userHasNoLicense(String serviceName) {
    return new OAuthClientValidationException(OAuthClientErrorCode.ACCESS_DENIED, "User has no license for " + serviceName);
  }

  public static OAuthClientValidationException userEmailIsNotVerified() {
    return new OAuthClientValidationException(OAuthClientErrorCode.ACCESS_DENIED, "User email is not verified");
  }

  public static OAuthClientValidationException userDistrusts() {
    return new OAuthClientValidationException(OAuthClientErrorCode.ACCESS_DENIED, "User has not approved access for the service");
  }

  public static OAuthClientValidationException authRequestDeclined() {
    return new OAuthClientValidationException(OAuthClientErrorCode.ACCESS_DENIED, "User declined the access request");
  }

  /**
   * A bad or expired CSRF code is reported as a malformed request, not as a denial of access.
   */
  public static OAuthClientValidationException invalidCSRFCode() {
    return new OAuthClientValidationException(OAuthClientErrorCode.INVALID_REQUEST, "CSRF code is invalid or expired");
  }
}
