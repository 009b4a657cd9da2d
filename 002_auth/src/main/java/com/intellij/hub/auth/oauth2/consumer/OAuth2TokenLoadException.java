/*
 * Reports a failed exchange of an authorization code for an access token. The exception is its own
 * Error: getOAuthError returns this, so the error code, status, description and URL travel with
 * the thrown object. Developer message and field are always null.
 */
package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.OAuthException;
import com.intellij.hub.core.Error;

import java.net.URI;

import org.jetbrains.annotations.Nullable;

/**
 * This exception represents an error which occurred while exchanging an authorization code for an access token
 *
 */
public class OAuth2TokenLoadException extends OAuthException implements Error {

  private final String error;

  private final String description;

  private final String url;

  private final int statusCode;

  public OAuth2TokenLoadException(String error, int statusCode, String description, String url) {
    this(error, statusCode, description, url, null);
  }

  public OAuth2TokenLoadException(String error, int statusCode, String description, String url, Throwable cause) {
    // The description is appended in parentheses only when it is non-empty, e.g. error
    // "invalid_grant" with description "expired" gives "Can't load token: invalid_grant
    // (expired)", while a null or empty description gives "Can't load token: invalid_grant".
    super("Can't load token: " + error + ((description != null && description.length() > 0) ? " (" + description + ")" : ""), cause);
    this.error = error;
    this.description = description;
    this.url = url;
    this.statusCode = statusCode;
  }

  public OAuth2TokenLoadException(Error error) {
    // Copies another Error. Its message becomes the description, and its URI is stored as an ASCII
    // string, or null when absent.
    this(error.getError(), error.getStatusCode(), error.getMessage(),
         (error.getURI() != null ? error.getURI().toASCIIString() : null));
  }

  @SuppressWarnings("unused")
  @Override
  public String getError() {
    return error;
  }

  @SuppressWarnings("unused")
  public String getDescription() {
    return description;
  }

  @Nullable
  @Override
  public URI getURI() {
    // Re-parses the stored string on each call, so a malformed URL surfaces here as
    // IllegalArgumentException rather than at construction.
    return url != null ? URI.create(url) : null;
  }

  @SuppressWarnings("sync")
  @Nullable
  public String getDeveloperMessage() {
    return null;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public Error getOAuthError() {
    return this;
  }

  public String getUrl() {
    return url;
  }

  @Nullable
  public String getField() {
    return null;
  }

}
