/*
 * Moves issue-related ownership from a user who is being deleted or merged to another user: issue
 * reporter and updater, comment author and updater, attachment author, and uploaded files. On
 * deletion, everything goes to the `deletedUser` bean and the successor argument is not consulted.
 * On merge, everything goes to the target user, unless that user is the guest, in which case it
 * goes to `deletedUser`. Only a non-guest target also receives the source user's issue votes.
 * Reporters get special handling in `reassignIssues` when the target is the guest.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueRelatedUserMergeHandler implements UserMergeHandler {
    public void userDeleted(Entity deleted, Entity successor) {
        reassignIssues(deleted, (Entity) ServiceLocator.getBean("deletedUser"));
        reassignComments(deleted, (Entity) ServiceLocator.getBean("deletedUser"));
        reassignAttachments(deleted, (Entity) ServiceLocator.getBean("deletedUser"));
    }

    public Integer priority() {
        // Fixed priority value reported through the UserMergeHandler contract.
        return 10000;
    }

    public void userMerged(Entity from, final Entity into) {
        // The guest check is repeated for each reassignment; a guest target is replaced by
        // `deletedUser` before the helper is called.
        reassignIssues(from, ((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? ((Entity) ServiceLocator.getBean("deletedUser")) : into);
        reassignComments(from, ((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? ((Entity) ServiceLocator.getBean("deletedUser")) : into);
        reassignAttachments(from, ((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? ((Entity) ServiceLocator.getBean("deletedUser")) : into);
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
            // Each of the source user's votes is added to the target through the
            // `votedIssues`/`voters` many-to-many link; the source's own vote links are left in
            // place.
            Sequence.fromIterable(AssociationSemantics.getToMany(from, "votedIssues")).visitAll(new IVisitor<Entity>() {
                public void visit(Entity issue) {
                    UndirectedAssociationSemantics.createManyToMany(into, "votedIssues", "voters", issue);
                }
            });
        }
    }

    private void reassignComments(Entity from, final Entity into) {
        // Author and last updater are reassigned in separate passes, because a comment can hold
        // the source user in either link independently.
        Sequence.fromIterable(QueryOperations.query(null, "IssueComment", new LinkEqual("author", from))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "author", into);
            }
        });
        Sequence.fromIterable(QueryOperations.query(null, "IssueComment", new LinkEqual("updatedBy", from))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "updatedBy", into);
            }
        });
    }

    public void reassignIssues(final Entity from, final Entity into) {
        // When the target is the guest, a reported issue is given to its project's leader instead.
        // If that leader is the source user itself, the issue goes to `deletedUser`. Example: with
        // a guest target, an issue in a project led by L gets reporter L, but if L is the source
        // user, it gets `deletedUser`.
        Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("reporter", from))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                if (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
                    DirectedAssociationSemantics.setToOne(it, "reporter", EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "project"), "leader"), from) ? ((Entity) ServiceLocator.getBean("deletedUser")) : AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "project"), "leader"));
                } else {
                    DirectedAssociationSemantics.setToOne(it, "reporter", into);
                }
            }
        });
        // `updatedBy` is moved to the target unconditionally, with no guest or leader handling.
        Sequence.fromIterable(QueryOperations.query(null, "Issue", new LinkEqual("updatedBy", from))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "updatedBy", into);
            }
        });
    }

    public void reassignAttachments(Entity from, final Entity into) {
        // Each file uploaded by the source user is also linked to the target's `uploadedFiles`;
        // the source's links are not removed here.
        Sequence.fromIterable(AssociationSemantics.getToMany(from, "uploadedFiles")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity file) {
                DirectedAssociationSemantics.createToMany(into, "uploadedFiles", file);
            }
        });

        // Authorship of attachments is a separate link from `uploadedFiles`, so it is reassigned
        // in its own query.
        Sequence.fromIterable(QueryOperations.query(null, "IssueAttachment", new LinkEqual("author", from))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                DirectedAssociationSemantics.setToOne(it, "author", into);
            }
        });
    }
}
