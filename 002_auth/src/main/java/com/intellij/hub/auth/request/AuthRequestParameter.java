package com.intellij.hub.auth.request;

import java.util.Locale;

/**
 * The values of the optional parameters of an authorization request. Each fromString takes the
 * raw parameter (case-insensitive): null gives the default, an unknown value an
 * IllegalArgumentException.
 */
public final class AuthRequestParameter {

  private AuthRequestParameter() {
  }

  /**
   * access_type: ONLINE gives an access token only; OFFLINE also a refresh token.
   */
  public enum AccessType {
    ONLINE, OFFLINE;

    public static AccessType fromString(String value) {
      return value == null ? ONLINE : valueOf(value.toUpperCase(Locale.ENGLISH));
    }
  }

  /**
   * request_credentials: how the user's credentials are requested.
   * DEFAULT logs in with the session, else asks for them; SKIP logs in with the session or as
   * guest; SILENT never shows a page and answers an error instead; REQUIRED always asks for them;
   * SILENT_LOGOUT ends the session and answers without a page.
   */
  public enum RequestCredentials {
    DEFAULT, SKIP, SILENT, REQUIRED, SILENT_LOGOUT;

    public static RequestCredentials fromString(String value) {
      return value == null ? DEFAULT : valueOf(value.toUpperCase(Locale.ENGLISH));
    }
  }

  /**
   * auth_mode: DEFAULT follows request_credentials; BYPASS_TO_LOGIN goes to the login page at
   * once.
   */
  public enum AuthMode {
    DEFAULT, BYPASS_TO_LOGIN;

    public static AuthMode fromString(String value) {
      return value == null ? DEFAULT : valueOf(value.toUpperCase(Locale.ENGLISH));
    }
  }
}
