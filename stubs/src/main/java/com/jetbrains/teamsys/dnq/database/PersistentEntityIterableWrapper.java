// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.jetbrains.annotations.NotNull;

/** A persistent iterable whose entities come out as the session's transient entities. */
public class PersistentEntityIterableWrapper extends TransientEntityIterable {

  public PersistentEntityIterableWrapper(@NotNull EntityIterableBase wrappedIterable) {
    this((TransientSessionImpl) DnqUtils.getCurrentTransientSession(), wrappedIterable);
  }

  PersistentEntityIterableWrapper(@NotNull TransientSessionImpl session, @NotNull EntityIterableBase wrappedIterable) {
    super(session, wrappedIterable);
  }

  @Override
  public EntityIterableBase getSource() {
    return (EntityIterableBase) super.getSource();
  }
}
