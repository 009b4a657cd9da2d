package com.intellij.hub.auth;

/**
 * A credential sent in the Authorization header: its scheme ({@link #getType()}) and its encoded
 * value ({@link #encode()}), which together make the header value "type encoded".
 */
public interface AuthToken {

  String encode();

  String getType();
}
