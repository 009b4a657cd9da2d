// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.EntityIterable;

/** Lets the query engine wrap persistent iterables into the thread's session. */
public final class TransientSessionAccess {
  private TransientSessionAccess() {
  }

  /** The iterable as the thread's session sees it, or null if the thread has no session. */
  public static EntityIterable wrap(TransientEntityStore store, EntityIterable it) {
    if (!(store instanceof TransientEntityStoreImpl)) {
      return null;
    }
    TransientSessionImpl session = ((TransientEntityStoreImpl) store).getThreadSessionImpl();
    return session == null ? null : TransientEntityIterable.of(session, it);
  }
}
