/*
 * Merges one user into another, or deletes a user in favour of a successor. Both operations reject
 * passing the same entity twice and reject the guest user, in each case with a
 * ConstraintsValidationException. They then call every registered handler in ascending priority
 * order, flushing the current transient session after each one, and remove the source user last.
 * When a flush throws, the error is logged and the session reverted, but the loop goes on to the
 * next handler and the removal still happens. Handlers are gathered by setHandlers, which keeps
 * the list sorted.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class UserMergeHandlers {
    protected static Log log = LogFactory.getLog(UserMergeHandlers.class);

    /**
     * Registered handlers, kept sorted by ascending priority so merge and deleteWithSuccessor call
     * them in that order.
     */
    private List<UserMergeHandler> handlers = new ArrayList<UserMergeHandler>();

    public void merge(@NotNull final Entity from, @NotNull final Entity into) {
        if (EntityOperations.equals(from, into)) {
            // The exception carries the entity only while it is not removed; a removed user is
            // reported without an entity attached.
            throw (EntityOperations.isRemoved(from) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't merge a user with itself")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't merge a user with itself", ((TransientEntity) (from)))));
        }
        // The guest check goes through the UserImpl persistent class of the entity.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).isGuest(from)) {
            throw (EntityOperations.isRemoved(from) ? new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be merged into other user")) : new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be merged into other user", ((TransientEntity) (from)))));
        }
        ListSequence.fromList(handlers).visitAll(new IVisitor<UserMergeHandler>() {
            public void visit(UserMergeHandler it) {
                it.userMerged(from, into);
                // Flushing after each handler separates its changes from the next handler's, so a
                // failure affects only the changes still pending in the session.
                try {
                    DnqUtils.getCurrentTransientSession().flush();
                } catch (Exception e) {
                    if (log.isWarnEnabled()) {
                        log.warn("An error occured during user merge", e);
                    }
                    // Reverting discards the session's unflushed changes, which at this point are
                    // the failed handler's, and the loop continues with the next handler.
                    DnqUtils.getCurrentTransientSession().revert();
                }

            }
        });
        // Removal comes after all handlers, so each handler still sees the source user as a live
        // entity.
        EntityOperations.remove(from);
    }

    /**
     * Same checks and handler loop as merge, but calls userDeleted with the successor and uses its
     * own messages.
     */
    public void deleteWithSuccessor(@NotNull final Entity toDelete, @NotNull final Entity succesor) {
        if (EntityOperations.equals(toDelete, succesor)) {
            throw (EntityOperations.isRemoved(toDelete) ? new ConstraintsValidationException(new UserConstraintValidationException("A user can't be its own successor")) : new ConstraintsValidationException(new UserConstraintValidationException("A user can't be its own successor", ((TransientEntity) (toDelete)))));
        }
        if (((UserImpl) DnqUtils.getPersistentClassInstance(toDelete, "User")).isGuest(toDelete)) {
            throw (EntityOperations.isRemoved(toDelete) ? new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be deleted")) : new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be deleted", ((TransientEntity) (toDelete)))));
        }
        ListSequence.fromList(handlers).visitAll(new IVisitor<UserMergeHandler>() {
            public void visit(UserMergeHandler it) {
                it.userDeleted(toDelete, succesor);
                try {
                    DnqUtils.getCurrentTransientSession().flush();
                } catch (Exception e) {
                    if (log.isWarnEnabled()) {
                        log.warn("An error occured during user removal", e);
                    }
                    DnqUtils.getCurrentTransientSession().revert();
                }

            }
        });
        EntityOperations.remove(toDelete);
    }

    /**
     * Appends to the existing list rather than replacing it, so calling it twice with the same
     * handlers registers them twice.
     */
    public void setHandlers(Collection<UserMergeHandler> handlers) {
        ListSequence.fromList(this.handlers).addSequence(CollectionSequence.fromCollection(handlers));
        // Collections.sort is stable, so handlers with equal priority keep their insertion order;
        // for example, priorities 2, 1, 2 become 1, 2, 2, with the two 2s kept in their original
        // relative order.
        Collections.sort(this.handlers, new Comparator<UserMergeHandler>() {
            public int compare(UserMergeHandler handler1, UserMergeHandler handler2) {
                return handler1.priority().compareTo(handler2.priority());
            }
        });
    }
}
