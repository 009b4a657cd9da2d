package com.intellij.hub.auth.basic;

import com.intellij.hub.auth.AuthToken;
import com.intellij.hub.auth.InvalidAuthorizationHeaderException;
import com.intellij.hub.auth.InvalidTokenDataException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP Basic credentials (RFC 7617): a username (or a client id) and a password (or a client
 * secret), sent as "Basic base64(username:password)".
 */
public class BasicAuthToken implements AuthToken {
  public static final String TYPE = "Basic";

  private final String username;
  private final String password;

  public BasicAuthToken(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public String encode() {
    return Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * True if the header value uses the Basic scheme (the scheme name is case-insensitive).
   */
  public static boolean isBasic(String header) {
    return header != null && header.regionMatches(true, 0, TYPE + " ", 0, TYPE.length() + 1);
  }

  /**
   * The credentials of a Basic header value. The password is everything after the first colon,
   * so it may hold colons itself.
   */
  public static BasicAuthToken decodeHeader(String header) throws InvalidAuthorizationHeaderException, InvalidTokenDataException {
    if (!isBasic(header)) {
      throw new InvalidAuthorizationHeaderException("Authorization header is not of type Basic");
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(header.substring(TYPE.length() + 1).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      throw new InvalidTokenDataException("Basic credentials are not Base64 encoded", ex);
    }
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      throw new InvalidTokenDataException("Basic credentials must be of the form username:password");
    }
    return new BasicAuthToken(credentials.substring(0, colon), credentials.substring(colon + 1));
  }

  @Override
  public String toString() {
    return "BasicAuthToken{username='" + username + "'}";
  }
}
