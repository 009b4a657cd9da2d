// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

import java.util.Set;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Called by a session around its flush. */
public interface TransientStoreSessionListener {

  /** Before the constraints are checked; changes made here are checked and flushed too. */
  void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities);

  /** After the constraints passed, before the data is written. */
  void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities);

  /** After the data is written. */
  void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities);

  /** When the constraints failed; the flush then throws. */
  void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions);
}
