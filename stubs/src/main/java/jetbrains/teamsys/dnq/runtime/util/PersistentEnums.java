/*
 * Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the
 * project's callers: once the Spring context is made (the persistent classes have registered their
 * enums in run()), the constants of every persistent enum exist in the store, as the code finds
 * them by query (e.g. the "Permission" entities a role links to).
 */
package jetbrains.teamsys.dnq.runtime.util;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import org.springframework.beans.factory.SmartInitializingSingleton;

public class PersistentEnums implements SmartInitializingSingleton {
  private TransientEntityStore store;

  public void setStore(TransientEntityStore store) {
    this.store = store;
  }

  public void afterSingletonsInstantiated() {
    TransientStoreSession session = store.beginSession();
    boolean ok = false;
    try {
      for (EnumConst.Container container : DnqUtils.getPersistentEnumContainers()) {
        container.init();
      }
      ok = true;
    } finally {
      if (ok) {
        session.commit();
      } else {
        session.abort();
      }
    }
  }
}
