/*
 * Decorates a job so it runs inside a read-only transaction, reusing the wrapped job's processor
 * and optionally taking a priority.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.Job;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class TransactionalTextIndexJob extends DecoratorJob {

  public TransactionalTextIndexJob() {
  }

  public TransactionalTextIndexJob(Job decorated) {
    super(decorated.getProcessor(), decorated);
  }

  public TransactionalTextIndexJob(Job decorated, Priority priority) {
    super(decorated.getProcessor(), priority, decorated);
  }

  /**
   * Any Throwable from the wrapped job propagates out of execute through runReadonly.
   */
  public void execute() throws Throwable {
    _Txn.runReadonly(new _FunctionTypes._void_P0_E1<Throwable>() {
      public void invoke() throws Throwable {
        executeDecorated();
      }
    });
  }

  /**
   * Both factory overrides return this same type, so re-decorating yields another read-only
   * transactional wrapper.
   */
  @Override
  public TransactionalTextIndexJob newDecoratorJob(Job decorated) {
    return new TransactionalTextIndexJob(decorated);
  }

  @Override
  public TransactionalTextIndexJob newDecoratorJob(Job decorated, Priority priority) {
    return new TransactionalTextIndexJob(decorated, priority);
  }
}
