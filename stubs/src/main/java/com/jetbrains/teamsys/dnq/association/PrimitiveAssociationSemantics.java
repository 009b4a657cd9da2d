// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.association;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.Sequence;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reading and writing properties, blobs and sequences, null-safe. */
public class PrimitiveAssociationSemantics {
  private PrimitiveAssociationSemantics() {
  }

  /** The property value, or nullValue if the entity or the value is null (callers pass it untyped, as (Object) null). */
  @SuppressWarnings("unchecked")
  public static <T> T get(@Nullable Entity e, @NotNull String propertyName, @Nullable Class<T> propertyType, @Nullable Object nullValue) {
    // A boolean property that was never set reads false.
    if (nullValue == null && (propertyType == Boolean.class || propertyType == boolean.class)) {
      nullValue = Boolean.FALSE;
    }
    if (e == null) {
      return (T) nullValue;
    }
    Comparable value = e.getProperty(propertyName);
    return value == null ? (T) nullValue : (T) value;
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(@Nullable Entity e, @NotNull String propertyName, @Nullable T nullValue) {
    return get(e, propertyName, (Class<T>) null, nullValue);
  }

  /** The value the property had before the session's changes. */
  @SuppressWarnings("unchecked")
  public static <T> T getOldValue(@Nullable TransientEntity e, @NotNull String propertyName, @Nullable Class<T> propertyType, @Nullable T nullValue) {
    if (e == null) {
      return nullValue;
    }
    Comparable value = e.getPropertyOldValue(propertyName);
    return value == null ? nullValue : (T) value;
  }

  /** Sets the property; null deletes it. */
  public static Comparable set(@Nullable Entity e, @NotNull String propertyName, @Nullable Comparable value, @Nullable Class clazz) {
    if (e == null) {
      throw new IllegalArgumentException("Can't set " + propertyName + " of null");
    }
    if (value == null) {
      e.deleteProperty(propertyName);
    } else {
      e.setProperty(propertyName, value);
    }
    return value;
  }

  public static Comparable set(@Nullable Entity e, @NotNull String propertyName, @Nullable Comparable value) {
    return set(e, propertyName, value, null);
  }

  /** Stores the SHA-256 hash (hex) of the value instead of the value. */
  public static void setHashed(@NotNull Entity e, @NotNull String propertyName, @Nullable String value) {
    set(e, propertyName, value == null ? null : hash(value), String.class);
  }

  public static String hash(@NotNull String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Nullable
  public static InputStream getBlob(@Nullable Entity e, @NotNull String blobName) {
    return e == null ? null : e.getBlob(blobName);
  }

  @Nullable
  public static String getBlobAsString(@Nullable Entity e, @NotNull String blobName) {
    return e == null ? null : e.getBlobString(blobName);
  }

  public static void setBlob(@NotNull Entity e, @NotNull String blobName, @Nullable InputStream blob) {
    if (blob == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlob(blobName, blob);
    }
  }

  public static void setBlob(@NotNull Entity e, @NotNull String blobName, @Nullable String blobString) {
    if (blobString == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlobString(blobName, blobString);
    }
  }

  public static void setBlob(@NotNull Entity e, @NotNull String blobName, @Nullable File file) {
    if (file == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlob(blobName, file);
    }
  }

  public static void setBlob(@NotNull Entity e, @NotNull String blobName, @Nullable byte[] bytes) {
    setBlob(e, blobName, bytes == null ? null : new ByteArrayInputStream(bytes));
  }

  /** Stores the text with every line break as "\n". */
  public static void setBlobWithFixedNewlines(@NotNull Entity e, @NotNull String blobName, @Nullable String blobString) {
    setBlob(e, blobName, blobString == null ? null : blobString.replace("\r\n", "\n").replace('\r', '\n'));
  }

  // ---- range bounds for PropertyRange

  @SuppressWarnings("unchecked")
  public static <T extends Comparable> T positiveInfinity(@NotNull Class<T> clazz) {
    if (clazz == Long.class) return (T) Long.valueOf(Long.MAX_VALUE);
    if (clazz == Integer.class) return (T) Integer.valueOf(Integer.MAX_VALUE);
    if (clazz == Short.class) return (T) Short.valueOf(Short.MAX_VALUE);
    if (clazz == Byte.class) return (T) Byte.valueOf(Byte.MAX_VALUE);
    if (clazz == Double.class) return (T) Double.valueOf(Double.MAX_VALUE);
    if (clazz == Float.class) return (T) Float.valueOf(Float.MAX_VALUE);
    throw new IllegalArgumentException("No infinity for " + clazz);
  }

  @SuppressWarnings("unchecked")
  public static <T extends Comparable> T negativeInfinity(@NotNull Class<T> clazz) {
    if (clazz == Long.class) return (T) Long.valueOf(Long.MIN_VALUE);
    if (clazz == Integer.class) return (T) Integer.valueOf(Integer.MIN_VALUE);
    if (clazz == Short.class) return (T) Short.valueOf(Short.MIN_VALUE);
    if (clazz == Byte.class) return (T) Byte.valueOf(Byte.MIN_VALUE);
    if (clazz == Double.class) return (T) Double.valueOf(-Double.MAX_VALUE);
    if (clazz == Float.class) return (T) Float.valueOf(-Float.MAX_VALUE);
    throw new IllegalArgumentException("No infinity for " + clazz);
  }

  /** The greatest value below the given one. */
  @SuppressWarnings("unchecked")
  public static <T extends Comparable> T previousLess(@NotNull T value, @NotNull Class<T> clazz) {
    if (value instanceof Long) return (T) Long.valueOf((Long) value - 1);
    if (value instanceof Integer) return (T) Integer.valueOf((Integer) value - 1);
    if (value instanceof Double) return (T) Double.valueOf(Math.nextDown((Double) value));
    if (value instanceof Float) return (T) Float.valueOf(Math.nextDown((Float) value));
    throw new IllegalArgumentException("No previous value for " + clazz);
  }

  /** The least value above the given one. */
  @SuppressWarnings("unchecked")
  public static <T extends Comparable> T nextGreater(@NotNull T value, @NotNull Class<T> clazz) {
    if (value instanceof Long) return (T) Long.valueOf((Long) value + 1);
    if (value instanceof Integer) return (T) Integer.valueOf((Integer) value + 1);
    if (value instanceof Double) return (T) Double.valueOf(Math.nextUp((Double) value));
    if (value instanceof Float) return (T) Float.valueOf(Math.nextUp((Float) value));
    throw new IllegalArgumentException("No next value for " + clazz);
  }

  // ---- sequences kept per entity

  private static Sequence sequence(TransientStoreSession session, Entity e, String name) {
    return session.getSequence(e.getId().toString() + name);
  }

  public static long getSequenceValue(@NotNull TransientStoreSession session, @NotNull Entity e, @NotNull String sequenceName) {
    return sequence(session, e, sequenceName).get();
  }

  public static long incSequenceValue(@NotNull TransientStoreSession session, @NotNull Entity e, @NotNull String sequenceName) {
    return sequence(session, e, sequenceName).increment();
  }

  public static void setSequenceValue(@NotNull TransientStoreSession session, @NotNull Entity e, @NotNull String sequenceName, long value) {
    sequence(session, e, sequenceName).set(value);
  }
}
