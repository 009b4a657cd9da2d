package com.intellij.hub.auth.oauth2.provider.source;

/**
 * The authorization server answered the public key request with another status than 200 OK.
 */
public class UnexpectedKeyResponseCodeException extends KeyLoadException {
  private final int statusCode;

  public UnexpectedKeyResponseCodeException(int statusCode) {
    super("Failed to load the public key: unexpected response code " + statusCode, null);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
