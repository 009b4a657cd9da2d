package com.intellij.hub.auth.oauth2.token;

import com.intellij.hub.auth.AuthToken;
import com.intellij.hub.auth.InvalidAuthorizationHeaderException;
import com.intellij.hub.auth.InvalidTokenDataException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * A permanent token a user made for a client: it is sent as a bearer token
 * "perm:base64url(username).base64url(token name).secret". Only the secret proves it; the server
 * also checks the username and name against the stored token.
 */
public class PermanentToken implements AuthToken {
  public static final String PREFIX = "perm:";

  private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

  @NotNull
  private final String username;
  @NotNull
  private final String name;
  @NotNull
  private final String secret;

  public PermanentToken(@NotNull String username, @NotNull String name, @NotNull String secret) {
    this.username = username;
    this.name = name;
    this.secret = secret;
  }

  @NotNull
  public String getUsername() {
    return username;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public String getSecret() {
    return secret;
  }

  @Override
  public String encode() {
    return PREFIX + ENCODER.encodeToString(username.getBytes(StandardCharsets.UTF_8)) + "." +
           ENCODER.encodeToString(name.getBytes(StandardCharsets.UTF_8)) + "." + secret;
  }

  @Override
  public String getType() {
    return AccessToken.TYPE;
  }

  /**
   * True if the header value is a Bearer header carrying a permanent token.
   */
  public static boolean isPermanentTokenHeader(String header) {
    return AccessToken.isBearer(header) && header.substring(AccessToken.TYPE.length() + 1).trim().startsWith(PREFIX);
  }

  /**
   * The permanent token of an encoded value made by {@link #encode()}.
   */
  public static PermanentToken decode(String encoded) throws InvalidTokenDataException {
    String value = encoded.trim();
    if (!value.startsWith(PREFIX)) {
      throw new InvalidTokenDataException("Permanent token must start with " + PREFIX);
    }
    String[] parts = value.substring(PREFIX.length()).split("\\.", 3);
    if (parts.length != 3 || parts[2].isEmpty()) {
      throw new InvalidTokenDataException("Permanent token must consist of username, name and secret");
    }
    try {
      return new PermanentToken(new String(DECODER.decode(parts[0]), StandardCharsets.UTF_8),
                                new String(DECODER.decode(parts[1]), StandardCharsets.UTF_8),
                                parts[2]);
    } catch (IllegalArgumentException e) {
      throw new InvalidTokenDataException("Permanent token is not Base64 encoded", e);
    }
  }

  /**
   * The permanent token of a Bearer header value.
   */
  public static PermanentToken decodeHeader(String header) throws InvalidAuthorizationHeaderException, InvalidTokenDataException {
    if (!AccessToken.isBearer(header)) {
      throw new InvalidAuthorizationHeaderException("Authorization header is not of type Bearer");
    }
    return decode(header.substring(AccessToken.TYPE.length() + 1));
  }

  @Override
  public String toString() {
    // The secret stays out of logs.
    return "PermanentToken{username='" + username + "', name='" + name + "'}";
  }
}
