/*
 * Fills default custom field values into untouched draft issues when a project custom field is
 * added, or updated in a way that calls for it. start registers an asynchronous entity listener
 * for ProjectCustomField with the events multiplexer, and stop removes it. Each qualifying event
 * queues a job on the user action job container. The job runs with the rule engine ignoring the
 * thread and a system event marker set. It sets the field's default values on each draft of the
 * project that is not removed, has an empty summary and description, and shows the field.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.api.application.RuleEngine;

public class ProcessDefaultValuesChangeListener implements AppLifecycleListener {
  private IEntityListener<Entity> listener = new EntityAdapter<Entity>() {
    // The decision uses the state before the update (oldEntity), while the defaults applied come
    // from the current state.
    public void updatedAsync(Entity oldEntity, final Entity current) {
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(oldEntity, "ProjectCustomField")).shouldSetDefaultValuesForDrafts(oldEntity)) {
        processDefaultValues(current);
      }
    }

    // Every newly added project field triggers the pass, with no check first.
    public void addedAsync(Entity added) {
      processDefaultValues(added);
    }

    // The job name is built at once from the prototype's name and the project's shortName, before
    // the job runs.
    private void processDefaultValues(final Entity current) {
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          // The outer try makes sure the rule engine ignore flag and the event marker, set just
          // below, are removed even when the work fails.
          try {
            ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
            ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).add();

            // only a session opened here is committed or aborted here
            boolean isNewSession = DnqUtils.getCurrentTransientSession() == null;
            final TransientStoreSession txn = DnqUtils.beginTransientSession();
            // e stays true unless the draft pass finishes. An exception, or a field that is
            // already removed, therefore leads to aborting a session opened here.
            boolean e = true;
            try {
              if (!EntityOperations.isRemoved(current)) {
                Sequence.fromIterable(IssueImpl.getDrafts(AssociationSemantics.getToOne(current, "project"))).where(new IWhereFilter<Entity>() {
                  public boolean accept(Entity it) {
                    return !EntityOperations.isRemoved(it);
                  }
                }).where(new IWhereFilter<Entity>() {
                  // Only drafts whose summary and description are both null or empty qualify, so a
                  // draft with any typed text keeps its values.
                  public boolean accept(Entity draft) {
                    return isSummaryEmpty(PrimitiveAssociationSemantics.get(draft, "summary", String.class, null)) && isDescriptionEmpty(PrimitiveAssociationSemantics.getBlobAsString(draft, "description"));
                  }
                }).where(new IWhereFilter<Entity>() {
                  public boolean accept(Entity draft) {
                    // The field's own visibility rule for each draft decides whether it gets
                    // defaults.
                    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(current, "ProjectCustomField")).isVisibleInIssue(draft, current);
                  }
                }).visitAll(new IVisitor<Entity>() {
                  public void visit(Entity draft) {
                    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(current, "prototype"), "CustomFieldPrototype")).setValues(draft, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(current, "ProjectCustomField")).getDefaultValues(current), AssociationSemantics.getToOne(current, "prototype"));
                  }
                });
                e = false;
              }
            } finally {
              // A session that was already open on this thread is left for its owner to finish;
              // only one begun here is closed.
              if (isNewSession && txn.isOpened()) {
                if (e) {
                  txn.abort();
                } else {
                  txn.commit();
                }
              }
            }
          } finally {
            ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).remove();
            ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
          }
        }
      }, "Set default values for field " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "prototype"), "name", String.class, null) + " in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "project"), "shortName", String.class, null));
    }
  };

  public ProcessDefaultValuesChangeListener() {
  }

  /**
   * Until this runs, no events reach the listener.
   */
  public void start() {
    final EventsMultiplexerLegacy em = EventsMultiplexerLegacy.getInstance();
    em.addListener("ProjectCustomField", listener);
  }

  public void stop() {
    // Uses the safe removal, so stop may be called even if start never registered the listener.
    EventsMultiplexerLegacy.removeListenerSafe("ProjectCustomField", listener);
  }

  /**
   * Whitespace counts as content: " " gives false, so that draft is skipped.
   */
  public static boolean isSummaryEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isDescriptionEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
