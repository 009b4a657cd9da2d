package com.intellij.hub.auth.oauth2.token;

import org.jetbrains.annotations.NotNull;

/**
 * An access token issued together with a refresh token, which the client can exchange for new
 * access tokens later (offline access).
 */
public class RefreshToken extends AccessToken {
  @NotNull
  private final String refreshTokenID;

  public RefreshToken(@NotNull AccessToken accessToken, @NotNull String refreshTokenID) {
    super(accessToken);
    this.refreshTokenID = refreshTokenID;
  }

  /** The refresh token value. */
  @NotNull
  public String getRefreshTokenID() {
    return refreshTokenID;
  }
}
