/*
 * Copies an issue when a change to it arrives from a window other than the one this listener was
 * created in. Update and removal callbacks both call process. The first time the window ids
 * differ, process copies the issue in a new transaction and passes the copy to the subclass's
 * issueCreated.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

public abstract class DraftListener extends EditIssueListener {
	/**
	 * Captured once at construction, so later callbacks can tell whether they run in the window
	 * that created the listener.
	 */
	protected final String windowId = BaseApplication.getCurrentWindowId();
	private volatile boolean newIssueCreated = false;

	public DraftListener(final Entity loggedInUser) {
		super(loggedInUser);
	}

    public void updatedSyncAfterConstraints(final Entity old, final Entity current) {
		// The copy is made from the pre-update state old, not from current.
		process(old);
	}

	public void removedSyncAfterConstraints(final Entity removed) {
		process(removed);
	}

	private void process(final Entity old) {
		if (notEquals(BaseApplication.getCurrentWindowId(), windowId)) {
			// This is a double-checked flag. The volatile read skips the lock once the flag is
			// set, and the second check under the lock stops two concurrent callbacks from both
			// copying. The flag is never reset, so issueCreated runs at most once per listener.
			if (!newIssueCreated) {
				synchronized (this) {
					if (!newIssueCreated) {
						newIssueCreated = true;
						issueCreated(clone(old));
					}
				}
			}
		}
	}

    public abstract void issueCreated(Entity issue);

	private Entity clone(final Entity old) {
		// Only the string form of the entity is carried into the new transaction, where it is
		// resolved again.
		final String id = ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(old);
		return ((EventIssueListener)ServiceLocator.getBean("eventIssueListener")).transactionalNew(new _FunctionTypes._return_P0_E0<Entity>() {
			@Override
			public Entity invoke() {
				Entity oldIssue = DnqUtils.cast(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName()), "Issue");
				IssueImpl issue = (IssueImpl) DnqUtils.getPersistentClassInstance(oldIssue, "Issue");
				Entity issueCopy = issue.clone(oldIssue);
				// The copy is marked tmp and set as the draft of the original issue's draftOwner.
				PrimitiveAssociationSemantics.set(issueCopy, "tmp", true, Boolean.class);
				UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(oldIssue, "draftOwner"), "draft", "draftOwner", issueCopy);
				return issueCopy;
			}
		});
	}

	// null-safe inequality check
	private static boolean notEquals(Object a, Object b) {
		return a != null ? !a.equals(b) : a != b;
	}

}
