/*
 * Repairs UserProfile entities whose user link is empty. Each such profile is attached to the User
 * whose profile link points at it, or deleted when no User does. The orphan query is copied into a
 * list first, so removing or relinking profiles does not disturb the query being iterated. The
 * refactoring is recorded as applied after all profiles are handled.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixUserProfileLink extends Refactoring {
  public void apply(final Entity entity) {
    final Iterable<Entity> orphanProfiles = Sequence.fromIterable(QueryOperations.query(null, "UserProfile", new LinkEqual("user", (Entity) null))).toListSequence();
    Sequence.fromIterable(orphanProfiles).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity profile) {
        // If several users point at the same profile, only the first one the query returns is
        // linked.
        final Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new LinkEqual("profile", profile)));
        if (EntityOperations.equals(user, null)) {
          EntityOperations.remove(profile);
        } else {
          DirectedAssociationSemantics.setToOne(profile, "user", user);
        }
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringFixUserProfileLink.this.getName(), entity);
  }
}
