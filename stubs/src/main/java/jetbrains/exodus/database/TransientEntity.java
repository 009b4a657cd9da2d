// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entity seen through a transient session: reads see the session's own changes, writes are
 * tracked so that listeners get old values and the flush checks constraints.
 */
public interface TransientEntity extends Entity {

  @NotNull
  @Override
  TransientEntityStore getStore();

  @NotNull
  PersistentEntity getPersistentEntity();

  boolean isNew();

  boolean isSaved();

  boolean isRemoved();

  boolean isReadonly();

  boolean hasChanges();

  boolean hasChanges(String property);

  boolean hasChangesExcepting(String[] properties);

  @NotNull
  EntityIterable getAddedLinks(String name);

  @NotNull
  EntityIterable getRemovedLinks(String name);

  /** The value the property had when the session started, or its current value if unchanged. */
  @Nullable
  Comparable getPropertyOldValue(String property);

  /** The entity the to-one link pointed to when the session started (current one if unchanged). */
  @Nullable
  Entity getLinkOldValue(String link);
}
