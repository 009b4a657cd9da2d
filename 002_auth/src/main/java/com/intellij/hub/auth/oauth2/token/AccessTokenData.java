package com.intellij.hub.auth.oauth2.token;

import com.intellij.hub.auth.InvalidTokenDataException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an access token grants: the client (service) it is issued to, the user it acts for (null
 * for a service's own token), the services in its scope, and when it was issued and expires.
 * {@link #getBytes()} is the signed form. The OpenID Connect ID token issued with it is carried
 * along for the token response only; it is not part of the signed data.
 */
public class AccessTokenData {
  private static final int FORMAT_VERSION = 1;

  private final long issued;
  private final long expires;
  @NotNull
  private final String client;
  @Nullable
  private final String user;
  @NotNull
  private final String[] scope;
  @Nullable
  private final String idToken;

  /**
   * Data issued now, valid for period seconds.
   */
  public AccessTokenData(int period, @NotNull String client, @Nullable String user, @Nullable String idToken, @NotNull String... scope) {
    this(System.currentTimeMillis(), period, client, user, idToken, scope);
  }

  private AccessTokenData(long issued, int period, String client, String user, String idToken, String[] scope) {
    this(issued, issued + period * 1000L, client, user, scope, idToken);
  }

  private AccessTokenData(long issued, long expires, String client, String user, String[] scope, String idToken) {
    this.issued = issued;
    this.expires = expires;
    this.client = client;
    this.user = user;
    this.scope = scope.clone();
    this.idToken = idToken;
  }

  /** The issue time, in milliseconds. */
  public long getIssued() {
    return issued;
  }

  /** The expiration time, in milliseconds. */
  public long getExpires() {
    return expires;
  }

  @NotNull
  public String getClient() {
    return client;
  }

  @Nullable
  public String getUser() {
    return user;
  }

  @NotNull
  public String[] getScope() {
    return scope.clone();
  }

  @Nullable
  public String getIdToken() {
    return idToken;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= expires;
  }

  /**
   * The signed form: format version, issue and expiration times, client, user and scope.
   */
  public byte[] getBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeByte(FORMAT_VERSION);
      out.writeLong(issued);
      out.writeLong(expires);
      out.writeUTF(client);
      out.writeBoolean(user != null);
      if (user != null) {
        out.writeUTF(user);
      }
      out.writeInt(scope.length);
      for (String s : scope) {
        out.writeUTF(s);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * The data of the signed form made by {@link #getBytes()}.
   */
  public static AccessTokenData fromBytes(byte[] data) throws InvalidTokenDataException {
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
      int format = in.readUnsignedByte();
      if (format != FORMAT_VERSION) {
        throw new InvalidTokenDataException("Unknown token data format " + format);
      }
      long issued = in.readLong();
      long expires = in.readLong();
      String client = in.readUTF();
      String user = in.readBoolean() ? in.readUTF() : null;
      int count = in.readInt();
      if (count < 0 || count > data.length) {
        throw new InvalidTokenDataException("Token scope is malformed");
      }
      String[] scope = new String[count];
      for (int i = 0; i < count; i++) {
        scope[i] = in.readUTF();
      }
      if (in.read() != -1) {
        throw new InvalidTokenDataException("Token data has trailing bytes");
      }
      return new AccessTokenData(issued, expires, client, user, scope, null);
    } catch (IOException e) {
      throw new InvalidTokenDataException("Token data is truncated", e);
    }
  }
}
