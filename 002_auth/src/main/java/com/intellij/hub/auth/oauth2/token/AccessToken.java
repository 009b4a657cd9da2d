package com.intellij.hub.auth.oauth2.token;

import com.intellij.hub.auth.AuthToken;
import com.intellij.hub.auth.InvalidAuthorizationHeaderException;
import com.intellij.hub.auth.InvalidTokenDataException;

import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An OAuth 2.0 bearer access token: the token data signed with the authorization server's key of
 * the given version. Encoded as "version.base64url(data).base64url(signature)", so that a
 * resource server checks it with the server's public key, without a call.
 */
public class AccessToken implements AuthToken {
  public static final String TYPE = "Bearer";

  private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

  @NotNull
  private final AccessTokenData data;
  private final long version;
  @NotNull
  private final byte[] signature;

  public AccessToken(@NotNull AccessTokenData data, long version, @NotNull byte[] signature) {
    this.data = data;
    this.version = version;
    this.signature = signature.clone();
  }

  /**
   * A copy of another token (subclasses add to it what the token response carries).
   */
  protected AccessToken(@NotNull AccessToken token) {
    this(token.data, token.version, token.signature);
  }

  @NotNull
  public AccessTokenData getData() {
    return data;
  }

  /** The version of the key the token is signed with. */
  public long getVersion() {
    return version;
  }

  @NotNull
  public byte[] getSignature() {
    return signature.clone();
  }

  @NotNull
  public String getClient() {
    return data.getClient();
  }

  @Nullable
  public String getUser() {
    return data.getUser();
  }

  @NotNull
  public String[] getScope() {
    return data.getScope();
  }

  public boolean isExpired() {
    return data.isExpired();
  }

  /**
   * The seconds left until the token expires (0 once it has).
   */
  public int getTTLSeconds() {
    long left = data.getExpires() - System.currentTimeMillis();
    return left <= 0 ? 0 : (int) ((left + 999) / 1000);
  }

  @Override
  public String encode() {
    return version + "." + ENCODER.encodeToString(data.getBytes()) + "." + ENCODER.encodeToString(signature);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * The token of an encoded value made by {@link #encode()}. The signature is not checked here.
   */
  public static AccessToken decode(String encoded) throws InvalidTokenDataException {
    String[] parts = encoded.trim().split("\\.", -1);
    if (parts.length != 3) {
      throw new InvalidTokenDataException("Access token must consist of three parts");
    }
    long version;
    try {
      version = Long.parseLong(parts[0]);
    } catch (NumberFormatException e) {
      throw new InvalidTokenDataException("Access token key version is not a number", e);
    }
    try {
      return new AccessToken(AccessTokenData.fromBytes(DECODER.decode(parts[1])), version, DECODER.decode(parts[2]));
    } catch (IllegalArgumentException e) {
      throw new InvalidTokenDataException("Access token is not Base64 encoded", e);
    }
  }

  /**
   * True if the header value uses the Bearer scheme (the scheme name is case-insensitive).
   */
  public static boolean isBearer(@Nullable String header) {
    return header != null && header.regionMatches(true, 0, TYPE + " ", 0, TYPE.length() + 1);
  }

  /**
   * The access token of a Bearer header value.
   */
  public static AccessToken decodeHeader(String header) throws InvalidAuthorizationHeaderException, InvalidTokenDataException {
    if (!isBearer(header)) {
      throw new InvalidAuthorizationHeaderException("Authorization header is not of type Bearer");
    }
    return decode(header.substring(TYPE.length() + 1));
  }

  /**
   * The Authorization header value of the token: "Bearer encoded-token".
   */
  public static String encodeHeader(AccessToken token) {
    return TYPE + " " + token.encode();
  }

  @Override
  public String toString() {
    return "AccessToken{client='" + data.getClient() + "', user='" + data.getUser() + "', version=" + version + "}";
  }
}
