package jetbrains.charisma.event;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Turns the flushed changes of issues into events (bean "eventIssueListener", added to the
 * transient entity store). It gives the time the changes are stamped with, and skips the threads
 * put on its ignore list (imports): the calls nest, so each addIgnoreThread is paired with a
 * removeIgnoreThread in a finally block. The tree holds no event entities (the issue history) to
 * record the flushed changes in, so the session listener callbacks record nothing.
 */
public class EventIssueListener implements TransientStoreSessionListener {
  /**
   * Per-thread nesting count; the thread is ignored while it is above zero.
   */
  private final ThreadLocal<Integer> ignoreThreads = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };

  public boolean isIgnoreThread() {
    return ignoreThreads.get() > 0;
  }

  public void addIgnoreThread() {
    ignoreThreads.set(ignoreThreads.get() + 1);
  }

  public void removeIgnoreThread() {
    int c = ignoreThreads.get() - 1;
    if (c > 0) {
      ignoreThreads.set(c);
    } else {
      ignoreThreads.remove();
    }
  }

  /**
   * The time, in ms, that changes made now are stamped with (the created and updated of issues);
   * events are merged by comparing these times with the event provider's merge idle time.
   */
  public Long getCurrentTime() {
    return System.currentTimeMillis();
  }

  /**
   * Evaluates the code in a new session of its own, on top of the thread's current one (e.g. from
   * inside a flush), and commits it when the code returns; it is aborted when the code throws.
   */
  public <T> T transactionalNew(_FunctionTypes._return_P0_E0<T> code) {
    TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).beginSession();
    boolean ok = false;
    try {
      T result = code.invoke();
      ok = true;
      return result;
    } finally {
      if (ok) {
        session.commit();
      } else {
        session.abort();
      }
    }
  }

  public void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
  }

  public void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
  }

  public void flushed(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
  }

  public void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> exceptions) {
  }
}
