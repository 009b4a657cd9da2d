package com.jetbrains.bundle.util.auth;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether an access token presented by a client is the one that grants access.
 */
public interface AuthService {
  boolean isValidToken(@Nullable String token);
}
