/*
 * When one user account is merged into another, moves the restricted-visibility grants of issue
 * comments, issues and attachments from the source user to the target user. For each of the three
 * entity types it queries the entities whose "permittedUser" link holds the source user, removes
 * that link, and adds the target user unless the target is a guest. Deleting a user reuses the
 * same path, with the successor as the target.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VisibilitySettingsUserMergeHandler implements UserMergeHandler {
  @Override
  public void userMerged(final Entity from, final Entity into) {
    // Each pass handles one entity type and its matching reverse link name, here
    // "visibleComments"; the two passes below repeat it for issues and attachments.
    Sequence.fromIterable(QueryOperations.query(null, "IssueComment", new LinkEqual("permittedUser", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.removeManyToMany(it, "permittedUser", "visibleComments", from);
        // A guest target gets no grant, so the entity then stays visible only to the users still
        // linked to it.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
          UndirectedAssociationSemantics.createManyToMany(it, "permittedUser", "visibleComments", into);
        }
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("permittedUser", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.removeManyToMany(it, "permittedUser", "visibleIssues", from);
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
          UndirectedAssociationSemantics.createManyToMany(it, "permittedUser", "visibleIssues", into);
        }
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "IssueAttachment", new LinkEqual("permittedUser", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.removeManyToMany(it, "permittedUser", "visibleAttachments", from);
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
          UndirectedAssociationSemantics.createManyToMany(it, "permittedUser", "visibleAttachments", into);
        }
      }
    });
  }

  @Override
  public void userDeleted(Entity deleted, Entity successor) {
    // Deletion is treated as a merge into the successor, so the successor takes over the deleted
    // user's visibility grants.
    userMerged(deleted, successor);
  }

  @Override
  public Integer priority() {
    return 10000;
  }
}
