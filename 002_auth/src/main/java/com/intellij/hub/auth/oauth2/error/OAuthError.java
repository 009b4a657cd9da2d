/*
 * Immutable OAuth error value whose code string and HTTP status always come from an
 * OAuthErrorCode. Public constructors fill a missing user or developer description with the code's
 * default text. toString joins the code and description for exception messages.
 */
package com.intellij.hub.auth.oauth2.error;

import com.intellij.hub.core.Error;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * OAuth error
 *
 */
public class OAuthError implements Error {

  private final int statusCode;

  @NotNull
  private final String errorCode;

  @Nullable
  private final URI uri;

  @Nullable
  private final String description;

  @Nullable
  private final String devDescription;

  private OAuthError(String errorCode, int statusCode, String description, String devDescription, URI uri) {
    this.errorCode = errorCode;
    this.statusCode = statusCode;
    this.description = description;
    this.devDescription = devDescription;
    this.uri = uri;
  }


  /**
   * C-tor
   *
   * @param error OAuth error
   * @param description custom description
   * @param devDescription developer's custom description
   * @param uri link to error's page
   */
  public OAuthError(OAuthErrorCode error, final String description, final String devDescription, URI uri) {
    // Null and empty strings both count as missing, and each falls back to the code's description.
    // So a missing developer description becomes the code's default text, not null.
    this(error.getASCIICode(),
         error.getStatusCode(),
         (description == null || description.length() == 0) ? error.getDescription() : description,
         (devDescription == null || devDescription.length() == 0) ? error.getDescription() : devDescription,
         uri);
  }

  /**
   * C-tor
   *
   * @param error OAuth error
   * @param description custom description
   * @param uri link to error's page
   */
  public OAuthError(OAuthErrorCode error, String description, URI uri) {
    // Because the null developer description is replaced by the code's default,
    // getDeveloperMessage on an error built here returns that default text.
    this(error, description, (String)null, uri);
  }

  @NotNull
  @Override
  public String getError() {
    return errorCode;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @NotNull
  @Override
  public String getMessage() {
    return description;
  }

  @SuppressWarnings("sync")
  @Nullable
  public String getDeveloperMessage() {
    return devDescription;
  }

  @Nullable
  @Override
  public URI getURI() {
    return uri;
  }

  @Nullable
  public String getField() {
    return null;
  }

  @Override
  public String toString() {
    // Produces "code:description" with no space, e.g. "invalid_request:Missing parameter", or just
    // the code when the description is null.
    StringBuilder res = new StringBuilder(getError());

    if (description != null) {
      res.append(":").append(description);
    }

    return res.toString();
  }

}
