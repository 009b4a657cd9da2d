/*
 * Strips the replies, comment and threadIssue links from every issue comment, which detaches
 * comments from any threading. All comments are processed in one store-level transaction over raw
 * entities. Afterwards a separate DNQ transaction records the refactoring as applied on the given
 * ApplicationMetaData entity.
 */
package jetbrains.charisma.refactoring;

import java.util.Iterator;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalExecutable;
import jetbrains.exodus.entitystore.iterate.EntitiesOfTypeIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;

public class RefactoringRemoveThreadIssue extends Refactoring {
  /**
   * Returns false; apply opens its transactions itself, one on the raw store and one through
   * _Txn.run.
   */
  protected boolean requireTnx() {
    return false;
  }

  public void apply(final Entity entity) {
    final YouTrackQueryEngine engine = (YouTrackQueryEngine) ServiceLocator.getBean("queryEngine");

    ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).executeInTransaction(new StoreTransactionalExecutable() {
      public void execute(final StoreTransaction tx) {
        PersistentStoreTransaction txn = (PersistentStoreTransaction) tx;
        // Every entity of the issue comment type is visited, not only those carrying these links.
        Iterator<Entity> issues = new EntitiesOfTypeIterable(txn, engine._issueCommentType()).iterator();
        while (issues.hasNext()) {
          Entity comment = issues.next();
          // All three links are cleared per comment in the same transaction, so once it commits no
          // comment keeps part of its threading.
          comment.deleteLinks("replies");
          comment.deleteLinks("comment");
          comment.deleteLinks("threadIssue");
        }
      }
    });

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringRemoveThreadIssue.this.getName(), entity);
      }
    });
  }
}
