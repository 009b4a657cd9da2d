/*
 * Hooks into store flushes so that the pending iterable changes held in an import script's
 * ImportContext are written to the session before constraints are checked. The remaining callbacks
 * do nothing.
 */
package jetbrains.youtrack.imports.persistent;

import java.util.Set;

import jetbrains.charisma.importConfig.ImportTransactionListener;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportTransactionListenerImpl implements ImportTransactionListener {

  public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    AbstractScriptingContext scriptingContext = ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get();
    // Outside an import run the holder returns null or another context type, and the flush
    // proceeds untouched. Applying the changes here, before constraints, lets them be validated
    // with the rest of the flush.
    if (scriptingContext != null && scriptingContext instanceof ImportContext) {
      ((ImportContext) scriptingContext).applyIterableChanges();
    }
  }

  @Deprecated
  public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
  }

  @Override
  public void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
  }

  @Override
  public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions) {

  }
}
