/*
 * Keeps in-memory copies of two values taken from the application metadata entity given to
 * setInstance: the statistics-collection flag and the license expiration messages. The flag is
 * read lazily in a read-only transaction, and setting it writes the entity in a transaction before
 * updating the copy. The messages are collected lazily through ApplicationMetaDataImpl, and
 * clearExpirationMessages drops them so the next read collects them again. setInstance has to run
 * before the other methods, since all of them use the entity.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ApplicationMetaDataAux {
  private String[] expirationMessages;
  private Boolean allowStatisticsCollection;
  private Entity instance;

  public void setInstance(final Entity instance) {
    this.instance = instance;
  }

  public void setAllowStatisticsCollection(final boolean allow) {
    // The entity is written first, so the cached flag changes only after the transaction has run.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(ApplicationMetaDataAux.this.instance, "allowStatisticsCollection", allow, Boolean.class);
      }
    });
    synchronized (this) {
      allowStatisticsCollection = allow;
    }
  }

  public boolean getAllowStatisticsCollection() {
    // A null field means the flag has not been read yet; once loaded, it is reused until set
    // again.
    if (allowStatisticsCollection == null) {
      final Wrappers._boolean allow = new Wrappers._boolean();
      _Txn.runReadonly(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          allow.value = (Boolean) PrimitiveAssociationSemantics.get(ApplicationMetaDataAux.this.instance, "allowStatisticsCollection", Boolean.class, null);
        }
      });
      synchronized (this) {
        allowStatisticsCollection = allow.value;
      }
    }
    return allowStatisticsCollection;
  }

  public void clearExpirationMessages() {
    // The messages are cleared only when the hide-warning flag is false; when it is true, the
    // current messages stay as they are.
    if (!((Boolean) PrimitiveAssociationSemantics.get(instance, "hideLicenseExpirationWarning", Boolean.class, null))) {
      expirationMessages = null;
    }
  }

  public String[] getExpirationMessages() {
    if (expirationMessages == null) {
      synchronized (this) {
        // The second null check inside the lock keeps a thread that waited for the lock from
        // collecting the messages again.
        if (expirationMessages == null) {
          expirationMessages = ListSequence.fromList(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(instance, "ApplicationMetaData")).collectExpirationMessages(instance)).toGenericArray(String.class);
        }
      }
    }
    return expirationMessages;
  }
}
