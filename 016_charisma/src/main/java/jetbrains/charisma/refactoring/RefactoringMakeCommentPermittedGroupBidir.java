/*
 * Fills in the reverse side of the comment permission link: every issue comment with
 * permittedGroup links is added to the securedComments of each such group. The pass runs in one
 * store-level transaction over raw entities. Recording the refactoring as applied follows in a
 * separate DNQ transaction through _Txn.run. Unlike the issue consistency fix, existing
 * securedComments links are not cleared beforehand, so links already present stay as they are.
 */
package jetbrains.charisma.refactoring;

import java.util.Iterator;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalExecutable;
import jetbrains.exodus.entitystore.iterate.EntitiesWithLinkIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;

public class RefactoringMakeCommentPermittedGroupBidir extends Refactoring {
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
        // Each element is an issue comment; only entities of that type with at least one
        // permittedGroup link are visited. Example: a comment permitted to G1 and G2 is added to
        // the securedComments of both.
        Iterator<Entity> issues = new EntitiesWithLinkIterable(txn, engine._issueCommentType(), engine._permittedGroupLinkId()).iterator();
        while (issues.hasNext()) {
          Entity issue = issues.next();
          for (Entity group : Sequence.fromIterable((((Iterable<Entity>) issue.getLinks("permittedGroup"))))) {
            group.addLink("securedComments", issue);
          }
        }
      }
    });

    // Runs only after the store transaction above has returned.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringMakeCommentPermittedGroupBidir.this.getName(), entity);
      }
    });
  }
}
