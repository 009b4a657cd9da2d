// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

import java.util.Set;
import org.jetbrains.annotations.NotNull;

/** What a session changed since its last flush. */
public interface TransientChangesTracker {

  @NotNull
  Set<TransientEntityChange> getChangesDescription();

  @NotNull
  Set<TransientEntity> getChangedEntities();

  boolean areThereChanges();
}
