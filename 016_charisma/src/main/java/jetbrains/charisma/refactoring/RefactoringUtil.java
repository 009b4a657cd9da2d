package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the work of a data migration (or of a long job) in units, so that no single transaction
 * grows too big, and logs the progress: the message is formatted with the number of items done
 * so far (e.g. "Processed %d issues").
 */
public class RefactoringUtil {
  protected static Log log = LogFactory.getLog(RefactoringUtil.class);

  /**
   * Items a unit is asked to process when the caller gives no number.
   */
  public static final int DEFAULT_UNIT_SIZE = 100;

  private RefactoringUtil() {
  }

  /**
   * Calls the unit with the number of items to process, again and again, until it processes
   * none; the unit answers how many it processed (fewer than asked does not end the work).
   */
  public static void doUnit(String logMessage, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit) {
    doUnit(logMessage, -1, unit, null);
  }

  public static void doUnit(String logMessage, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String name) {
    doUnit(logMessage, -1, unit, name);
  }

  /**
   * As doUnit, logging the progress against the expected number of items (maxValue; negative
   * when not known) under the name of the migration.
   */
  public static void doUnit(String logMessage, int maxValue, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String name) {
    run(logMessage, maxValue, unit, name, DEFAULT_UNIT_SIZE, false);
  }

  /**
   * As doUnit, each unit in a new transaction of its own, of pack items.
   */
  public static void doUnitTransactionalNew(String logMessage, int maxValue, _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String name, int pack) {
    run(logMessage, maxValue, unit, name, pack, true);
  }

  private static void run(String logMessage, int maxValue, final _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, String name, final int unitSize, boolean transactionalNew) {
    long total = 0;
    while (true) {
      int processed;
      if (transactionalNew) {
        processed = _Txn.eval(new _FunctionTypes._return_P0_E0<Integer>() {
          public Integer invoke() {
            return unit.invoke(unitSize);
          }
        });
      } else {
        Integer result = unit.invoke(unitSize);
        processed = result == null ? 0 : result;
      }
      if (processed <= 0) {
        break;
      }
      total += processed;
      progress(logMessage, total, maxValue, name);
    }
  }

  private static void progress(String logMessage, long done, int maxValue, String name) {
    if (log.isInfoEnabled()) {
      String message = String.format(logMessage, done);
      if (maxValue > 0) {
        message = message + " of " + maxValue;
      }
      log.info(name == null ? message : name + ": " + message);
    }
  }

  /**
   * Calls the action for each item of the sequence, batchSize items at a time (the changes of a
   * batch are flushed before the next is read). The sequence must not change while it is read.
   */
  public static void processInBatches(String logMessage, Iterable<Entity> sequence, _FunctionTypes._void_P1_E0<? super Entity> action, int batchSize) {
    long done = 0;
    while (true) {
      List<Entity> batch = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(sequence, (int) done), batchSize)).toListSequence();
      if (batch.isEmpty()) {
        break;
      }
      for (Entity entity : batch) {
        action.invoke(entity);
      }
      flush();
      done += batch.size();
      progress(logMessage, done, -1, null);
    }
  }

  /**
   * For a sequence the action removes its items from (e.g. by deleting them): calls the action
   * for the first batchSize items again and again until the sequence is empty.
   */
  public static void processInBatchesReducingSequence(String logMessage, Iterable<Entity> sequence, _FunctionTypes._void_P1_E0<? super Entity> action, int batchSize) {
    long done = 0;
    List<Entity> previous = null;
    while (true) {
      List<Entity> batch = Sequence.fromIterable(QueryOperations.take(sequence, batchSize)).toListSequence();
      if (batch.isEmpty()) {
        break;
      }
      if (batch.equals(previous)) {
        throw new IllegalStateException("The items processed do not leave the sequence: " + String.format(logMessage, done));
      }
      for (Entity entity : batch) {
        action.invoke(entity);
      }
      flush();
      done += batch.size();
      progress(logMessage, done, -1, null);
      previous = batch;
    }
  }

  /**
   * Calls the action for each item of the list, batchSize items at a time.
   */
  public static <T> void processListInBatches(String logMessage, List<T> list, _FunctionTypes._void_P1_E0<? super T> action, int batchSize) {
    int done = 0;
    while (done < list.size()) {
      List<T> batch = new ArrayList<T>(list.subList(done, Math.min(list.size(), done + batchSize)));
      for (T item : batch) {
        action.invoke(item);
      }
      flush();
      done += batch.size();
      progress(logMessage, done, list.size(), null);
    }
  }

  private static void flush() {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session != null) {
      session.flush();
    }
  }
}
