/*
 * Deletes every UsersBundle that is neither the bundle of some UserCustomFieldDefaults nor
 * reported as used by getUsagesInProjectFields. Each deletion is logged with the bundle's name and
 * user count and flushed at once. Finally the refactoring is recorded as applied under getName().
 */
package jetbrains.charisma.customfields.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveUnusedBundles extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringRemoveUnusedBundles.class);


  public void apply(Entity applicationMetaData) {
    // Collects the distinct bundles referenced by user field defaults into a HashSet, so the
    // filter below can do a fast contains check.
    final HashSet<Entity> defaultBundles = new HashSet<Entity>(Sequence.fromIterable(QueryOperations.selectDistinct(QueryOperations.queryGetAll("UserCustomFieldDefaults"), "bundle")).toListSequence());
    // Defaults without a bundle contribute null to the distinct selection; removing it keeps the
    // logged count to real bundles.
    defaultBundles.remove(null);
    if (log.isInfoEnabled()) {
      log.info("UserCustomFieldDefaults with bundles amount: " + defaultBundles.size());
    }
    // The candidates are filtered first and copied into a list by toListSequence, so no bundle is
    // removed while the query is still being iterated.
    for (Entity bundle : Sequence.fromIterable(QueryOperations.queryGetAll("UsersBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        UsersBundleImpl typedBundle = (UsersBundleImpl) DnqUtils.getPersistentClassInstance(it, "UsersBundle");
        return !defaultBundles.contains(it) && QueryOperations.isEmpty(typedBundle.getUsagesInProjectFields(it));
      }
    }).toListSequence()) {
      if (log.isInfoEnabled()) {
        log.info("Delete unused bundle [" + (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null) + "] " +
                "with " + AssociationSemantics.getToManySize(bundle, "aggregatedUsers") + " users");
      }
      EntityOperations.remove(bundle);
      // Flushes after each single removal rather than once after the loop.
      DnqUtils.getCurrentTransientSession().flush();
    }

    ApplicationMetaDataImpl ams = (ApplicationMetaDataImpl) (Object) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData");
    ams.saveAsAppliedRefactoring(getName(), applicationMetaData);

  }
}
