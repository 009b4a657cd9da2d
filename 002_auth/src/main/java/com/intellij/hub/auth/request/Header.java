package com.intellij.hub.auth.request;

import com.intellij.hub.auth.AuthToken;

/**
 * An HTTP request header: its name and value.
 */
public final class Header {
  public static final String AUTHORIZATION = "Authorization";

  private final String name;
  private final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * The Authorization header carrying the token: "type encoded-token".
   */
  public static Header authorization(AuthToken token) {
    return new Header(AUTHORIZATION, token.getType() + " " + token.encode());
  }

  @Override
  public String toString() {
    return name + ": " + value;
  }
}
