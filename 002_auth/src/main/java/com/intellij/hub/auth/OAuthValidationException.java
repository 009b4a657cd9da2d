/*
 * Base for OAuth validation failures that carry a structured Error built from an OAuthErrorCode.
 * The exception message is that Error's text, and getError returns the same object, so callers can
 * read the code, status and docs link.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthErrorCode;
import com.intellij.hub.core.Error;
import com.intellij.hub.core.URIHelper;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exception which represents OAuth error
 *
 */
public abstract class OAuthValidationException extends Exception {
  @NotNull
  private final Error error;

  private OAuthValidationException(@NotNull Error error) {
    super(error.toString());
    this.error = error;
  }

  protected OAuthValidationException(@NotNull OAuthErrorCode code,
                                     @Nullable String description,
                                     @NotNull String docPrefix) {
    // Builds the Error with a docs link taken from the doc prefix and the code's ASCII name.
    // URI.create throws IllegalArgumentException if the resulting string is not a valid URI.
    this(code.createError(description, URI.create(URIHelper.getHubDocsOAuthErrorURI(docPrefix, code.getASCIICode()))));
  }

  public final Error getError() {
    return error;
  }
}
