package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.provider.source.DSAPublicKeySource;
import com.intellij.hub.auth.oauth2.provider.source.KeyLoadException;
import com.intellij.hub.auth.oauth2.token.AccessToken;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPublicKey;

/**
 * The checks a resource server makes on an access token before it serves the request: the token
 * is meant for it (scope), is still valid (expiration) and was signed by the authorization server
 * (signature).
 */
public final class TokenVerification {
  /** The algorithm the authorization server signs access tokens with. */
  public static final String SIGNATURE_ALGORITHM = "SHA256withDSA";

  private TokenVerification() {
  }

  /**
   * Throws unless the token's scope holds the service.
   */
  public static void verifyScope(AccessToken token, String serviceId) throws InvalidTokenScopeException {
    verifyScope(token.getScope(), serviceId);
  }

  /**
   * Throws unless the scope holds the service.
   */
  public static void verifyScope(String[] scope, String serviceId) throws InvalidTokenScopeException {
    for (String s : scope) {
      if (s.equals(serviceId)) {
        return;
      }
    }
    throw InvalidTokenException.invalidTokenScope(serviceId, scope);
  }

  /**
   * Throws if the token has expired.
   */
  public static void verifyExpiration(AccessToken token) throws InvalidTokenException {
    if (token.isExpired()) {
      throw InvalidTokenException.tokenExpired();
    }
  }

  /**
   * Throws unless the token is signed with the source's key. A token of another key version makes
   * the source update once; if the versions still differ the token is refused.
   */
  public static void verifySignature(AccessToken token, DSAPublicKeySource keySource) throws InvalidTokenException, KeyLoadException {
    if (token.getVersion() != keySource.getVersion()) {
      if (!keySource.forceUpdate() || token.getVersion() != keySource.getVersion()) {
        throw InvalidTokenException.unknownKeyVersion(token.getVersion(), keySource.getVersion());
      }
    }
    if (!isSignedWith(token, keySource.getKey())) {
      throw InvalidTokenException.invalidSignature();
    }
  }

  private static boolean isSignedWith(AccessToken token, DSAPublicKey key) {
    try {
      Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
      verifier.initVerify(key);
      verifier.update(token.getData().getBytes());
      return verifier.verify(token.getSignature());
    } catch (SignatureException e) {
      // A signature that is not even well-formed DER is just an invalid signature.
      return false;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Can't verify token signature with " + SIGNATURE_ALGORITHM, e);
    }
  }
}
