/*
 * Rebuilds each group's securedIssues links so they mirror the permittedGroup links held by
 * issues. apply runs two store-level transactions in a fixed order. The first strips securedIssues
 * from every group. The second walks every issue that has a permittedGroup link and adds that
 * issue back to each of its groups. Clearing must come first, because in the reverse order the
 * clear would erase the links just written. After both passes return, a third transaction at the
 * DNQ level records the refactoring as applied on the given ApplicationMetaData entity.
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
import jetbrains.exodus.entitystore.iterate.EntitiesWithLinkIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;

public class RefactoringFixPermittedGroupConsistency extends Refactoring {
  /**
   * Returns false; apply opens all its transactions itself, two on the raw store and one through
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
        // Each element here is a group entity, taken from all entities of the group type.
        Iterator<Entity> issues = new EntitiesOfTypeIterable(txn, engine._groupType()).iterator();
        while (issues.hasNext()) {
          Entity group = issues.next();
          group.deleteLinks("securedIssues");
        }
      }
    });

    ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).executeInTransaction(new StoreTransactionalExecutable() {
      public void execute(final StoreTransaction tx) {
        PersistentStoreTransaction txn = (PersistentStoreTransaction) tx;
        // Only issues with at least one permittedGroup link are visited. Example: an issue A
        // permitted to G1 and G2 ends up in the securedIssues of both, while a G3 that held A
        // before the first pass no longer does.
        Iterator<Entity> issues = new EntitiesWithLinkIterable(txn, engine._issueType(), engine._permittedGroupLinkId()).iterator();
        while (issues.hasNext()) {
          Entity issue = issues.next();
          for (Entity group : Sequence.fromIterable((((Iterable<Entity>) issue.getLinks("permittedGroup"))))) {
            group.addLink("securedIssues", issue);
          }
        }
      }
    });

    // Recording runs in its own DNQ transaction, reached only after both store passes have
    // returned.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringFixPermittedGroupConsistency.this.getName(), entity);
      }
    });
  }
}
