/*
 * Checks TokenVerification against tokens signed in the test with freshly generated DSA keys. A
 * token that goes through encode and decode passes the signature, scope and expiry checks. A token
 * with altered data, one asked for outside its scope and one already expired are each refused with
 * a given OAuth error and status. A token signed under a newer key version makes the key source
 * load its next key. Key sources are built over a queue, so each load can hand out a different key
 * version.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.provider.source.BaseDSAPublicKeySource;
import com.intellij.hub.auth.oauth2.provider.source.KeyAndVersion;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.intellij.hub.auth.oauth2.token.AccessTokenData;
import com.intellij.hub.core.Error;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** A resource server checks a DSA-signed access token: signature, key version, scope and expiry. */
public class TokenVerificationTest {
  /**
   * Two independent key pairs, made once for the class; OTHER_KEYS plays the rotated key of
   * version 2.
   */
  private static final KeyPair KEYS = dsaKeys();
  private static final KeyPair OTHER_KEYS = dsaKeys();

  @Test
  public void signedTokenIsAcceptedAfterEncoding() throws Exception {
    // The token is encoded and decoded before any check, so verification runs on the parsed form,
    // and user and scope must survive the round trip.
    AccessToken token = AccessToken.decode(sign(new AccessTokenData(60, "client", "user-1", null, "svc-a", "svc-b"), 1, KEYS).encode());
    TokenVerification.verifySignature(token, source(new KeyAndVersion((DSAPublicKey) KEYS.getPublic(), 1)));
    TokenVerification.verifyScope(token, "svc-b");
    TokenVerification.verifyExpiration(token);
    assertEquals("user-1", token.getUser());
    assertEquals(Arrays.asList("svc-a", "svc-b"), Arrays.asList(token.getScope()));
  }

  @Test
  public void tamperedExpiredOrOutOfScopeTokensAreRefused() throws Exception {
    AccessToken token = sign(new AccessTokenData(60, "client", "user-1", null, "svc-a"), 1, KEYS);
    BaseDSAPublicKeySource source = source(new KeyAndVersion((DSAPublicKey) KEYS.getPublic(), 1));

    // Same signature as before, but the data now names a different user, so the signature no
    // longer matches: invalid_signature with status 401.
    AccessToken tampered = new AccessToken(new AccessTokenData(60, "client", "admin", null, "svc-a"), 1, token.getSignature());
    assertRefused("invalid_signature", 401, assertThrows(InvalidTokenException.class, () -> TokenVerification.verifySignature(tampered, source)));
    // The token's only scope is svc-a, so asking for svc-b gives invalid_token_scope with status
    // 403.
    assertRefused("invalid_token_scope", 403, assertThrows(InvalidTokenScopeException.class, () -> TokenVerification.verifyScope(token, "svc-b")));
    // A first data argument of -1 instead of 60 yields a token that has already expired when it is
    // checked: token_expired with status 401.
    AccessToken expired = sign(new AccessTokenData(-1, "client", "user-1", null, "svc-a"), 1, KEYS);
    assertRefused("token_expired", 401, assertThrows(InvalidTokenException.class, () -> TokenVerification.verifyExpiration(expired)));
  }

  @Test
  public void tokenOfNewerKeyVersionReloadsTheKeyOnce() throws Exception {
    // Signed with the version-2 key; the source below first yields version 1, so verification has
    // to load again to find the matching key.
    AccessToken token = sign(new AccessTokenData(60, "client", "user-1", null, "svc-a"), 2, OTHER_KEYS);
    BaseDSAPublicKeySource rotated = source(new KeyAndVersion((DSAPublicKey) KEYS.getPublic(), 1),
                                            new KeyAndVersion((DSAPublicKey) OTHER_KEYS.getPublic(), 2));
    assertEquals(1, rotated.getVersion());
    // Passes only if verification reloads the source and gets the version-2 key for this token's
    // newer version.
    TokenVerification.verifySignature(token, rotated);

    // Version 3 is in no source: the queue now keeps returning the version-2 key, so the key is
    // never found and verification throws.
    AccessToken unknownVersion = sign(token.getData(), 3, OTHER_KEYS);
    assertThrows(InvalidTokenException.class, () -> TokenVerification.verifySignature(unknownVersion, rotated));
  }

  private static void assertRefused(String error, int status, InvalidTokenException e) {
    Error oauthError = e.getOAuthError();
    assertEquals(error, oauthError.getError());
    assertEquals(status, oauthError.getStatusCode());
  }

  /**
   * Signs only the data's bytes with the private key, then pairs the signature with the given
   * version; the version itself is not covered by this signature.
   */
  private static AccessToken sign(AccessTokenData data, long version, KeyPair keys) throws Exception {
    Signature signer = Signature.getInstance(TokenVerification.SIGNATURE_ALGORITHM);
    signer.initSign(keys.getPrivate());
    signer.update(data.getBytes());
    return new AccessToken(data, version, signer.sign());
  }

  /** A key source that gives the keys in turn, each load the next one (the last one stays). */
  private static BaseDSAPublicKeySource source(KeyAndVersion... keys) {
    Deque<KeyAndVersion> published = new ArrayDeque<>(Arrays.asList(keys));
    return new BaseDSAPublicKeySource() {
      @Override
      protected KeyAndVersion loadKey() {
        // While more than one key is left, each load removes and returns the head; the last key is
        // only peeked, so (v1, v2) loads as v1, v2, v2, and so on.
        return published.size() > 1 ? published.poll() : published.peek();
      }
    };
  }

  private static KeyPair dsaKeys() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
      // 2048-bit DSA. Any failure becomes an unchecked exception so the helper can run in the
      // static initializers above.
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
