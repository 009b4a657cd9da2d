/*
 * Keeps data linked to a user consistent when that user is deleted or merged into another account.
 * Both userDeleted and userMerged move project leader and creator links to the successor through
 * reassignProjectFields, and drop the old user from every DatabaseBackupConfig notification list.
 * A merge into a non-guest also hands over BaseUserData records and project pins, and re-adds the
 * target to each notification list the source was dropped from. priority reports a fixed value of
 * 10000.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MiscUserMergeHandler implements UserMergeHandler {
  @Override
  public void userDeleted(Entity deleted, Entity successor) {
    reassignProjectFields(deleted, successor);
    // A deleted user is only removed from notification lists; unlike in userMerged, no successor
    // is added in its place.
    for (Entity config : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "DatabaseBackupConfig", new LinkEqual("notifiedUsers", deleted))))) {
      DirectedAssociationSemantics.removeToMany(config, "notifiedUsers", deleted);
    }
  }

  @Override
  public void userMerged(Entity from, Entity into) {
    // Guest targets receive no BaseUserData or pins; the handover of each BaseUserData record is
    // left to that record's own reassign method.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
      for (Entity baseUserData : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "BaseUserData", new LinkEqual("user", from))))) {
        ((BaseUserDataImpl) DnqUtils.getPersistentClassInstance(baseUserData, "BaseUserData")).reassign(into, baseUserData);
      }
      processProjectPinMerge(from, into);
    }
    reassignProjectFields(from, into);
    for (Entity config : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "DatabaseBackupConfig", new LinkEqual("notifiedUsers", from))))) {
      DirectedAssociationSemantics.removeToMany(config, "notifiedUsers", from);
      // The guest check runs for each config, so a guest target is simply dropped from the list
      // with no replacement.
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
        DirectedAssociationSemantics.createToMany(config, "notifiedUsers", into);
      }
    }
  }

  @Override
  public Integer priority() {
    return 10000;
  }

  // Guest successors are replaced by the shared "deleted user" placeholder
  private void reassignProjectFields(Entity from, final Entity into) {
    // toListSequence fixes the result list before setToOne changes the very leader link the query
    // filters on.
    for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Project", new LinkEqual("leader", from)))).toListSequence()) {
      DirectedAssociationSemantics.setToOne(project, "leader", (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? ((Entity) ServiceLocator.getBean("deletedUser")) : into));
    }
    for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Project", new LinkEqual("createdBy", from)))).toListSequence()) {
      DirectedAssociationSemantics.setToOne(project, "createdBy", (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? ((Entity) ServiceLocator.getBean("deletedUser")) : into));
    }
  }

  private void processProjectPinMerge(Entity from, final Entity to) {
    // Pins move only for projects the target has not already pinned, leaving the target one pin
    // per project. For example, if the source pins A and B and the target pins B, only the A pin
    // moves and the source keeps its B pin.
    final Iterable<Entity> projectsPinnedByTargetUser = QueryOperations.selectDistinct(QueryOperations.query(null, "ProjectPin", new LinkEqual("user", to)), "project");
    final Iterable<Entity> pinsBySourceUser = QueryOperations.query(null, "ProjectPin", new LinkEqual("user", from));
    Iterable<Entity> pinsToBeUpdated = Sequence.fromIterable((pinsBySourceUser)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.contains(projectsPinnedByTargetUser, AssociationSemantics.getToOne(it, "project")));
      }
    });
    // The filtered sequence is lazy and reads the user link, so it is fixed into a list before
    // that link is rewritten.
    for (Entity pin : Sequence.fromIterable(pinsToBeUpdated).toListSequence()) {
      DirectedAssociationSemantics.setToOne(pin, "user", to);
    }
  }
}
