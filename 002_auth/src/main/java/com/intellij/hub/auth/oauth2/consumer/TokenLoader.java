package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.token.AccessToken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets an access token from the authorization server's token endpoint.
 */
public interface TokenLoader {

  /**
   * Requests a token, authenticating the client with its id and secret.
   */
  @NotNull
  TokenData loadAccessToken(@NotNull BasicAuthToken clientCredentials) throws OAuth2TokenLoadException;

  /**
   * A token endpoint response: the access token (raw and decoded), the refresh token if one was
   * issued, and when the access token expires by this side's clock.
   */
  final class TokenData {
    @NotNull
    private final AccessToken accessToken;
    @NotNull
    private final String rawAccessToken;
    @Nullable
    private final String refreshToken;
    private final long expiresAt;

    /**
     * @param expiresIn the seconds the token is valid for, counted from now
     */
    public TokenData(@NotNull AccessToken accessToken, @NotNull String rawAccessToken, @Nullable String refreshToken, long expiresIn) {
      this.accessToken = accessToken;
      this.rawAccessToken = rawAccessToken;
      this.refreshToken = refreshToken;
      this.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
    }

    @NotNull
    public AccessToken getAccessToken() {
      return accessToken;
    }

    @NotNull
    public String getRawAccessToken() {
      return rawAccessToken;
    }

    @Nullable
    public String getRefreshToken() {
      return refreshToken;
    }

    /** When the access token expires, in milliseconds. */
    public long getExpiresAt() {
      return expiresAt;
    }

    public boolean isExpired() {
      return System.currentTimeMillis() >= expiresAt;
    }
  }
}
