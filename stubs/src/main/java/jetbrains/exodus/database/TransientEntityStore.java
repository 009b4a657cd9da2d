// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.metadata.ModelMetaData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransientEntityStore extends EntityStore {

  @NotNull
  PersistentEntityStore getPersistentStore();

  @NotNull
  QueryEngine getQueryEngine();

  @Nullable
  ModelMetaData getModelMetaData();

  /** The session bound to the current thread, or null. */
  @Nullable
  TransientStoreSession getThreadSession();

  /** The session bound to the current thread; IllegalStateException if there is none. */
  @NotNull
  TransientStoreSession getThreadSessionOrThrow();

  @NotNull
  TransientStoreSession beginSession();

  @NotNull
  TransientStoreSession beginReadonlySession();

  boolean isOpen();

  void addListener(@NotNull TransientStoreSessionListener listener);

  void removeListener(@NotNull TransientStoreSessionListener listener);

  /** Deletes every entity of the type (and the type's data) in its own transaction. */
  void deleteEntityTypeRefactoring(@NotNull String entityTypeName);
}
