package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Storage entity whose store holds private keys with their certificate chains, for the SSL client
 * keys the server presents.
 */
public class KeyStorageImpl extends StorageImpl {
  private static String __ENTITY_TYPE__ = "KeyStorage";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String __desiredEntityType__) {
    return super._constructor("Key Storage", __desiredEntityType__);
  }

  /**
   * Reads a key store of the default type from the stream with the given password and imports its
   * keys.
   */
  public Collection<Entity> importKeyStore(InputStream content, String password, Entity storageEntry, Entity keyStorage) {
    KeyStore store;
    try {
      store = loadFromStream(content, KeyStore.getDefaultType(), password);
    } catch (GeneralSecurityException e) {
      reportFailedToImport(e);
      return Collections.emptyList();
    } catch (IOException e) {
      reportFailedToImport(e);
      return Collections.emptyList();
    }
    return importKeyStore(store, password, storageEntry, keyStorage);
  }

  /**
   * Copies every private key of the store (read with password) with its certificate chain into
   * this storage. With storageEntry given, the key replaces that entry's key under its alias;
   * otherwise each key gets a new entry under its own alias, and an alias already in use throws
   * IllegalArgumentException. Returns the entries written; after a security or I/O failure, which
   * is reported, the storage is left unchanged and the result is empty.
   */
  public Collection<Entity> importKeyStore(KeyStore store, String password, Entity storageEntry, Entity keyStorage) {
    List<Entity> result = new ArrayList<Entity>();
    try {
      KeyStore keyStore = loadStore(keyStorage);
      char[] passwordChars = password == null ? new char[0] : password.toCharArray();
      List<String> newAliases = new ArrayList<String>();
      Enumeration<String> aliases = store.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (!store.isKeyEntry(alias)) {
          continue;
        }
        Key key = store.getKey(alias, passwordChars);
        Certificate[] chain = store.getCertificateChain(alias);
        String targetAlias;
        if (EntityOperations.equals(storageEntry, null)) {
          if (keyStore.containsAlias(alias)) {
            throw new IllegalArgumentException("Alias " + alias + " is already in use");
          }
          targetAlias = alias;
          newAliases.add(alias);
        } else {
          targetAlias = PrimitiveAssociationSemantics.get(storageEntry, "keystoreAlias", String.class, null);
          result.add(storageEntry);
        }
        keyStore.setKeyEntry(targetAlias, key, DEFAULT_PASSWORD_CHARS, chain);
      }
      persistStore(keyStore, keyStorage);
      for (String alias : newAliases) {
        Entity entry = StorageEntryImpl.constructor(alias);
        AggregationAssociationSemantics.createOneToMany(keyStorage, "entries", "storage", entry);
        result.add(entry);
      }
    } catch (GeneralSecurityException e) {
      reportFailedToImport(e);
      return Collections.emptyList();
    } catch (IOException e) {
      reportFailedToImport(e);
      return Collections.emptyList();
    }
    return result;
  }

  private void reportFailedToImport(Exception ex) {
    if (log.isErrorEnabled()) {
      log.error("Failed to import key store", ex);
    }
  }

  /**
   * Builds a new KeyStorage entity through the instance registered in run.
   */
  public static Entity constructor() {
    return ((KeyStorageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
