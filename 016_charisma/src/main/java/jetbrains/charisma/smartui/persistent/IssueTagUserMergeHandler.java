/*
 * Moves a user's issue tags to another account when that user is deleted or merged. Both entry
 * points end in reassignTags, which gives each explicit tag on the source user's "tags" link to
 * the target and renames it on a name clash. Before that, userDeleted always removes the source
 * tags that have no share group, while userMerged does so only for a guest target. Whenever the
 * target is a guest, the "deletedUser" bean from the service locator receives the tags instead.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

/**
 * Issue tag handler for users drop and merge to association.
 */
public class IssueTagUserMergeHandler implements UserMergeHandler {
  public IssueTagUserMergeHandler() {
  }

  public void userDeleted(Entity user, Entity anotherUser) {
    // Runs before reassignment, so only tags with a share group remain on the user to be moved.
    deleteNonSharedTags(user);
    // A guest target is swapped for the "deletedUser" bean, so tags are not given to the guest
    // account.
    anotherUser = (((UserImpl) DnqUtils.getPersistentClassInstance(anotherUser, "User")).isGuest(anotherUser) ? ((Entity) ServiceLocator.getBean("deletedUser")) : anotherUser);
    reassignTags(user, anotherUser);
  }

  public void userMerged(Entity fromUser, Entity deletedUser) {
    // For a regular target, nothing is deleted first and all of fromUser's explicit tags move,
    // whether shared or not.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(deletedUser, "User")).isGuest(deletedUser)) {
      deleteNonSharedTags(fromUser);
      reassignTags(fromUser, ((Entity) ServiceLocator.getBean("deletedUser")));
    } else {
      reassignTags(fromUser, deletedUser);
    }
  }

  private void deleteNonSharedTags(final Entity user) {
    Sequence.fromIterable(AssociationSemantics.getToMany(user, "tags")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // A tag counts as non-shared when its WatchFolder share group is null; only those tags are
        // removed.
        return EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).getShareGroup(it), null);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
  }

  private void reassignTags(final Entity from, final Entity into) {
    Sequence.fromIterable(AssociationSemantics.getToMany(from, "tags")).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        // Tags for which isExplicit is false are skipped and stay linked to the source user.
        if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(it, "IssueTag")).isExplicit(it)) {
          if (!QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(into, "tags"), "IssueTag", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()))))) {
            // On a name clash the source login is appended before the move, e.g. "Bug" from login
            // "ann" becomes "Bug_from_ann"; a missing login gives the suffix "_from_<no user>".
            PrimitiveAssociationSemantics.set(it, "name", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()) + "_from_" + (String) PrimitiveAssociationSemantics.get(from, "login", String.class, "<no user>"), String.class);
          }
          UndirectedAssociationSemantics.setManyToOne(into, "tags", "owner", it);
        }
      }
    });
  }

  public Integer priority() {
    return 10000;
  }
}
