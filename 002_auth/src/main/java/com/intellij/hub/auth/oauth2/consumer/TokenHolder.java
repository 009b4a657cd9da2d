package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.AuthToken;

/**
 * Holds the token a client sends with its requests, loading or renewing it when needed.
 */
public interface TokenHolder<T extends AuthToken> {

  T getToken() throws OAuth2TokenLoadException;
}
