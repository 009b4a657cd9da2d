package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.security.KeyStoreException;
import java.security.cert.Certificate;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One key or certificate of a Storage: the alias it has in the storage's KeyStore, and a name to
 * show for it.
 */
public class StorageEntryImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "StorageEntry";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The name starts as the alias.
   */
  protected Entity _constructor(String alias, String __desiredEntityType__) {
    Entity entry = super._constructor(__desiredEntityType__);
    PrimitiveAssociationSemantics.set(entry, "keystoreAlias", alias, String.class);
    PrimitiveAssociationSemantics.set(entry, "name", alias, String.class);
    return entry;
  }

  /**
   * The certificate stored under the entry's alias in its storage; null if there is none.
   */
  public Certificate getCertificate(Entity entry) {
    Entity storage = AssociationSemantics.getToOne(entry, "storage");
    String alias = PrimitiveAssociationSemantics.get(entry, "keystoreAlias", String.class, null);
    try {
      return ((StorageImpl) DnqUtils.getPersistentClassInstance(storage, "Storage")).getStore(storage).getCertificate(alias);
    } catch (KeyStoreException e) {
      throw new RuntimeException(e);
    }
  }

  public String getDisplayName(Entity entry) {
    Entity storage = AssociationSemantics.getToOne(entry, "storage");
    if (storage == null) {
      return PrimitiveAssociationSemantics.get(entry, "name", String.class, null);
    }
    return ((StorageImpl) DnqUtils.getPersistentClassInstance(storage, "Storage")).entryDisplayName(entry);
  }

  /**
   * Builds a new StorageEntry through the instance registered in run.
   */
  public static Entity constructor(String alias) {
    return ((StorageEntryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(alias, __ENTITY_TYPE__);
  }
}
