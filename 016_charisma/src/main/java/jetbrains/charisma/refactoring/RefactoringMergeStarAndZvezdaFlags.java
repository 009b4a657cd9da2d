/*
 * Folds the tag named by starTagName into issue watching, one IssueTag with that name at a time.
 * Each tagged issue loses the tag and is watched by the user that currentUser returns while the
 * owner of the tag is the temporary server principal. The tag itself is deleted afterwards. The
 * finally block clears the temporary principal even when processing fails. The refactoring runs
 * only when the base class agrees and the KEY_TO_ENABLE system property is true, and it records
 * itself as applied after all tags are done.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringMergeStarAndZvezdaFlags extends Refactoring {
  /**
   * System property name checked in shouldApply; Boolean.getBoolean is true only when the property
   * exists and equals "true", ignoring case.
   */
  private static String KEY_TO_ENABLE = "jetbrains.youtrack.refacroring.mergeStarAndZvezda";
  /**
   * Name of the tags to merge, set through setStarTagName and read by apply both for the tag query
   * and for removeTag.
   */
  private String myStarTagName;
  protected static Log log = LogFactory.getLog(RefactoringMergeStarAndZvezdaFlags.class);

  public void apply(final Entity entity) {
    // Matching tags are copied into a list because each one is removed inside the loop.
    Iterable<Entity> zvezdaTags = Sequence.fromIterable(QueryOperations.query(null, "IssueTag", new PropertyEqual("name", getStarTagName()))).toListSequence();
    for (Entity tag : Sequence.fromIterable(zvezdaTags)) {
      // The owner of the tag becomes the temporary server principal for the work below; finally
      // always unsets it.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(tag, "owner"));
        if (log.isInfoEnabled()) {
          // Logs the current user's login, or <no user> when no login is available.
          log.info("Removing tag for user " + PrimitiveAssociationSemantics.get(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "login", String.class, "<no user>"));
        }

        Sequence.fromIterable(AssociationSemantics.getToMany(tag, "issues")).visitAll(new IVisitor<Entity>() {
          public void visit(final Entity it) {
            // Uses the configured name, which equals this tag's name because tags were queried by
            // it.
            String name = RefactoringMergeStarAndZvezdaFlags.this.getStarTagName();
            IssueTagImpl.removeTag(it, name);
            ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).watch(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
          }
        });
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
      // Deletion comes after the finally block, so a tag is removed only if processing its issues
      // threw nothing.
      EntityOperations.remove(tag);
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringMergeStarAndZvezdaFlags.this.getName(), entity);
  }

  public boolean shouldApply(Entity appData) {
    return super.shouldApply(appData) && Boolean.getBoolean(KEY_TO_ENABLE);
  }


  public String getStarTagName() {
    return myStarTagName;
  }

  public void setStarTagName(String value) {
    myStarTagName = value;
  }
}
