/*
 * Turns an iterable of entities into an EntityIdSet of their IDs.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.PersistentEntityIterableWrapper;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.util.EntityIdSetFactory;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DatabaseUtils {
  public DatabaseUtils() {
  }

  public static EntityIdSet toIdSet(Iterable<Entity> values) {
    // A wrapped persistent query is converted straight from its source within the current
    // session's transaction, without visiting the entities one by one.
    if (values instanceof PersistentEntityIterableWrapper) {
      EntityIterableBase source = ((PersistentEntityIterableWrapper) values).getSource();
      // The shared EMPTY iterable yields a fresh empty set.
      if (source == EntityIterableBase.EMPTY) {
        return EntityIdSetFactory.newSet();
      }
      return source.toSet((PersistentStoreTransaction) DnqUtils.getCurrentPersistentSession());
    }
    EntityIdSet set = EntityIdSetFactory.newSet();
    // add returns the set to use from then on, so the variable is reassigned on every step.
    for (Entity entity : Sequence.fromIterable(values)) {
      set = set.add(entity.getId());
    }
    return set;
  }
}
