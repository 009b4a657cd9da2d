// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A unit of work over the persistent store. Changes are buffered in the session; flush() checks
 * the constraints and writes them, revert() drops them, abort() ends the session without writing.
 */
public interface TransientStoreSession extends StoreTransaction {

  @NotNull
  @Override
  TransientEntityStore getStore();

  @NotNull
  @Override
  TransientEntity newEntity(@NotNull String entityType);

  @Nullable
  @Override
  TransientEntity getEntity(@NotNull EntityId id);

  /** The transient view of an entity of the persistent store. */
  @NotNull
  TransientEntity newEntity(@NotNull Entity persistentEntity);

  @NotNull
  StoreTransaction getPersistentTransaction();

  @NotNull
  TransientChangesTracker getTransientChangesTracker();

  boolean isOpened();

  boolean isIdempotent();

  void setUpgradeHook(@Nullable Runnable hook);

  @NotNull
  EntityIterable createPersistentEntityIterableWrapper(@NotNull EntityIterable wrappedIterable);
}
