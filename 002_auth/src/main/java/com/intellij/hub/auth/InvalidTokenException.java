/*
 * Each static factory below pairs one verification failure with its VerifyTokenErrorCode and a
 * fixed message, some returning a subclass so callers can catch that family apart. The constructor
 * sets the exception message to the caller's text, or to the code's own description when none is
 * given, while the raw text is kept for the reported error. getOAuthError then builds a new
 * OAuthError from the code, that raw text and a documentation link made from DOC_PREFIX and the
 * code's ASCII code.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthError;
import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;
import com.intellij.hub.core.Error;
import com.intellij.hub.core.URIHelper;

import java.net.URI;
import java.util.Arrays;

/**
 * A request's token (or Authorization header) that a resource server does not accept. The error
 * it reports carries the verification error code and its HTTP status (mostly 401).
 */
public class InvalidTokenException extends OAuthException {
  /**
   * Documentation section name; URIHelper joins it with each code's ASCII code to form the link in
   * every reported error.
   */
  private static final String DOC_PREFIX = "Token-Verification-Errors";

  private final VerifyTokenErrorCode code;
  /**
   * Kept exactly as passed, so it may be null or empty even when the exception message is not.
   */
  private final String description;

  public InvalidTokenException(VerifyTokenErrorCode code, String description) {
    this(code, description, null);
  }

  public InvalidTokenException(VerifyTokenErrorCode code, String description, Throwable cause) {
    // A null or empty description falls back to the code's description for the message, e.g.
    // (TOKEN_EXPIRED, "") gets TOKEN_EXPIRED's own description text.
    super(description == null || description.isEmpty() ? code.getDescription() : description, cause);
    this.code = code;
    this.description = description;
  }

  public VerifyTokenErrorCode getCode() {
    return code;
  }

  @Override
  public Error getOAuthError() {
    // A fresh error object on each call; it carries the raw description, not the fallback message.
    return new OAuthError(code, description, URI.create(URIHelper.getHubDocsOAuthErrorURI(DOC_PREFIX, code.getASCIICode())));
  }

  public static InvalidTokenException invalidAuthHeaderType() {
    return new InvalidAuthorizationHeaderException("Authorization header must be of type Bearer or Basic");
  }

  public static InvalidTokenException basicAuthDisabled() {
    return new InvalidTokenException(VerifyTokenErrorCode.BASIC_AUTH_DISABLED, "Basic authorization is disabled");
  }

  public static InvalidTokenException unknownClient(String clientId) {
    return new InvalidTokenException(VerifyTokenErrorCode.UNKNOWN_CLIENT, "Token is issued to unknown client " + clientId);
  }

  public static InvalidTokenException tokenExpired() {
    return new InvalidTokenException(VerifyTokenErrorCode.TOKEN_EXPIRED, "Token is expired");
  }

  public static InvalidTokenException invalidSignature() {
    return new InvalidTokenException(VerifyTokenErrorCode.INVALID_SIGNATURE, "Token signature is invalid");
  }

  /**
   * Reuses the INVALID_SIGNATURE code, so the versions appear only in the text: 3 and 5 give
   * "Token is signed with key version 3 while the current key version is 5".
   */
  public static InvalidTokenException unknownKeyVersion(long tokenVersion, long keyVersion) {
    return new InvalidTokenException(VerifyTokenErrorCode.INVALID_SIGNATURE,
                                     "Token is signed with key version " + tokenVersion + " while the current key version is " + keyVersion);
  }

  /**
   * These three return the permanent-token subclass, all with the PERMANENT_TOKEN_INVALID code and
   * differing only in text.
   */
  public static InvalidPermanentTokenException invalidPermanentToken() {
    return new InvalidPermanentTokenException(VerifyTokenErrorCode.PERMANENT_TOKEN_INVALID, "Permanent token is invalid");
  }

  /**
   * The issued user is the second argument and the presented one the first, as the message shows.
   */
  public static InvalidPermanentTokenException invalidPermanentTokenUsername(String tokenUsername, String username) {
    return new InvalidPermanentTokenException(VerifyTokenErrorCode.PERMANENT_TOKEN_INVALID,
                                              "Permanent token is issued for user " + username + ", but presented for " + tokenUsername);
  }

  public static InvalidPermanentTokenException invalidPermanentTokenName(String tokenName, String name) {
    return new InvalidPermanentTokenException(VerifyTokenErrorCode.PERMANENT_TOKEN_INVALID,
                                              "Permanent token is named " + name + ", but presented as " + tokenName);
  }

  /**
   * The scope array is printed with Arrays.toString: {"a", "b"} gives "[a, b]", and a null array
   * gives "null".
   */
  public static InvalidTokenScopeException invalidTokenScope(String requiredScope, String[] tokenScope) {
    return new InvalidTokenScopeException("Token scope " + Arrays.toString(tokenScope) + " does not include " + requiredScope);
  }

  public static InvalidTokenException notVerifiedEmail() {
    return new InvalidTokenException(VerifyTokenErrorCode.EMAIL_NOT_VERIFIED, "User email is not verified");
  }

  public static InvalidTokenException notAcceptedEndUserAgreement() {
    return new InvalidTokenException(VerifyTokenErrorCode.END_USER_AGREEMENT_NOT_ACCEPTED, "User has not accepted the end user agreement");
  }

  /**
   * The id is concatenated as is, so a null id reads "User null was deleted".
   */
  public static InvalidTokenException userWasDeleted(String userId) {
    return new InvalidTokenException(VerifyTokenErrorCode.USER_DELETED, "User " + userId + " was deleted");
  }
}
