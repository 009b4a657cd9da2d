package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A named Java KeyStore kept in the database: the store is serialized into the storageBytes blob,
 * protected with DEFAULT_PASSWORD_CHARS, and each key or certificate in it has a StorageEntry child
 * (entries) that names its alias.
 */
public class StorageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Storage";
  protected static Log log = LogFactory.getLog(StorageImpl.class);
  /**
   * The password of every stored KeyStore and of the keys in it.
   */
  public static final char[] DEFAULT_PASSWORD_CHARS = "changeit".toCharArray();

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A new storage of the desired type holding an empty KeyStore of the default type.
   */
  protected Entity _constructor(String name, String __desiredEntityType__) {
    Entity storage = super._constructor(__desiredEntityType__);
    PrimitiveAssociationSemantics.set(storage, "name", name, String.class);
    try {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      store.load(null, DEFAULT_PASSWORD_CHARS);
      persistStore(store, storage);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Can't create an empty key store", e);
    } catch (IOException e) {
      throw new IllegalStateException("Can't create an empty key store", e);
    }
    return storage;
  }

  /**
   * The KeyStore read from the storage's blob.
   */
  public KeyStore loadStore(Entity storage) throws GeneralSecurityException, IOException {
    InputStream bytes = PrimitiveAssociationSemantics.getBlob(storage, "storageBytes");
    try {
      return loadFromStream(bytes, KeyStore.getDefaultType(), new String(DEFAULT_PASSWORD_CHARS));
    } finally {
      if (bytes != null) {
        bytes.close();
      }
    }
  }

  /**
   * Writes the store into the storage's blob; later loadStore calls see it.
   */
  public void persistStore(KeyStore store, Entity storage) throws GeneralSecurityException, IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, DEFAULT_PASSWORD_CHARS);
    PrimitiveAssociationSemantics.setBlob(storage, "storageBytes", out.toByteArray());
  }

  /**
   * The storage's KeyStore, failures rethrown unchecked.
   */
  public KeyStore getStore(Entity storage) {
    try {
      return loadStore(storage);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Loads a KeyStore of the given type from the stream; a null stream gives an empty store and a
   * null password an unchecked one.
   */
  public KeyStore loadFromStream(InputStream stream, String type, String password) throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance(type);
    store.load(stream, password == null ? null : password.toCharArray());
    return store;
  }

  /**
   * The entries of the storage, one per alias.
   */
  public Iterable<Entity> getEntries(Entity storage) {
    return AssociationSemantics.getToMany(storage, "entries");
  }

  public String entryDisplayName(Entity entry) {
    return PrimitiveAssociationSemantics.get(entry, "name", String.class, null);
  }

  /**
   * Logs the failure under the localized message.
   */
  public static void reportException(Exception ex, LocalizationObject message) {
    if (log.isErrorEnabled()) {
      log.error(message.getLocalizedMessage(), ex);
    }
  }
}
