package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventCategory;

/**
 * Turns the flushed changes of issues into events (bean "eventIssueListener", added to the
 * transient entity store). It gives the time the changes are stamped with, and skips the threads
 * put on its ignore list (imports): the calls nest, so each addIgnoreThread is paired with a
 * removeIgnoreThread in a finally block. Once a session is flushed, each saved change of an issue,
 * or of its comments and attachments, becomes an event (IssueEvent, kept in memory: nothing reads
 * stored events) of the first category that takes it, passed to the event notifier. The links an
 * ignored thread changes are kept until it asks for their events (instantiateLinkEvents).
 */
public class EventIssueListener implements TransientStoreSessionListener {
  /**
   * Per-thread nesting count; the thread is ignored while it is above zero.
   */
  private final ThreadLocal<Integer> ignoreThreads = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };

  /**
   * The link changes of an ignored thread, waiting for instantiateLinkEvents.
   */
  private final ThreadLocal<List<EntityId[]>> postponedLinks = new ThreadLocal<List<EntityId[]>>();
  private final ThreadLocal<List<String>> postponedLinkNames = new ThreadLocal<List<String>>();

  private List<EventCategory> categories = new ArrayList<EventCategory>();

  /**
   * The categories of the events, in the order they are asked; the last should take every event.
   */
  public void setCategories(List<EventCategory> categories) {
    this.categories = categories;
  }

  public boolean isIgnoreThread() {
    return ignoreThreads.get() > 0;
  }

  public void addIgnoreThread() {
    ignoreThreads.set(ignoreThreads.get() + 1);
  }

  public void removeIgnoreThread() {
    int c = ignoreThreads.get() - 1;
    if (c > 0) {
      ignoreThreads.set(c);
    } else {
      ignoreThreads.remove();
      postponedLinks.remove();
      postponedLinkNames.remove();
    }
  }

  /**
   * The time, in ms, that changes made now are stamped with (the created and updated of issues);
   * events are merged by comparing these times with the event provider's merge idle time.
   */
  public Long getCurrentTime() {
    return System.currentTimeMillis();
  }

  /**
   * Evaluates the code in a new session of its own, on top of the thread's current one (e.g. from
   * inside a flush), and commits it when the code returns; it is aborted when the code throws.
   */
  public <T> T transactionalNew(_FunctionTypes._return_P0_E0<T> code) {
    TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).beginSession();
    boolean ok = false;
    try {
      T result = code.invoke();
      ok = true;
      return result;
    } finally {
      if (ok) {
        session.commit();
      } else {
        session.abort();
      }
    }
  }

  public void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
  }

  public void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
  }

  public void flushed(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {
    if (changedEntities == null || changedEntities.isEmpty()) {
      return;
    }
    Set<String> links = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations();
    if (isIgnoreThread()) {
      postponeLinks(changedEntities, links);
      return;
    }
    Entity author = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (author == null) {
      return;
    }
    long now = getCurrentTime();
    byte marker = EventMarker.getCurrentMarker();
    for (TransientEntityChange change : changedEntities) {
      TransientEntity entity = change.getTransientEntity();
      Entity issue = change.getChangeType() == EntityChangeType.REMOVE ? null : issueOf(entity);
      if (issue != null) {
        notifyEvent(new IssueEvent(issue, entity, author, now, marker, memberName(change, links)));
      }
    }
  }

  /**
   * Passes the events of the issue links the current (ignored) thread changed since it was put on
   * the ignore list, with the thread's user and marker, and forgets them. Must run in a session.
   */
  public void instantiateLinkEvents() {
    List<EntityId[]> ids = postponedLinks.get();
    List<String> names = postponedLinkNames.get();
    postponedLinks.remove();
    postponedLinkNames.remove();
    Entity author = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (ids == null || author == null) {
      return;
    }
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    long now = getCurrentTime();
    for (int i = 0; i < ids.size(); i++) {
      Entity issue = session.getEntity(ids.get(i)[0]);
      Entity target = ids.get(i)[1] == null ? issue : session.getEntity(ids.get(i)[1]);
      if (!EntityOperations.isRemoved(issue) && !EntityOperations.isRemoved(target)) {
        notifyEvent(new IssueEvent(issue, target, author, now, EventMarker.getCurrentMarker(), names.get(i)));
      }
    }
  }

  private void postponeLinks(Set<TransientEntityChange> changedEntities, Set<String> links) {
    for (TransientEntityChange change : changedEntities) {
      Map<String, LinkChange> changed = change.getChangedLinksDetailed();
      if (change.getChangeType() == EntityChangeType.REMOVE || changed == null || !"Issue".equals(change.getTransientEntity().getType())) {
        continue;
      }
      for (LinkChange link : changed.values()) {
        if (!links.contains(link.getLinkName())) {
          continue;
        }
        if (postponedLinks.get() == null) {
          postponedLinks.set(new ArrayList<EntityId[]>());
          postponedLinkNames.set(new ArrayList<String>());
        }
        Set<TransientEntity> added = link.getAddedEntities();
        for (TransientEntity target : added.isEmpty() ? Collections.<TransientEntity>singleton(null) : added) {
          postponedLinks.get().add(new EntityId[]{change.getTransientEntity().getId(), target == null ? null : target.getId()});
          postponedLinkNames.get().add(link.getLinkName());
        }
      }
    }
  }

  /**
   * Passes the event, with the first category that takes it, to the event notifier.
   */
  void notifyEvent(IssueEvent event) {
    for (EventCategory category : categories) {
      if (category.match(event)) {
        event.setEventCategory(category);
        ((EventNotifier) ServiceLocator.getBean("eventNotifier")).notifyListeners(event);
        return;
      }
    }
  }

  /**
   * The issue a changed entity belongs to: the issue itself, or the issue of a comment or
   * attachment; null for other entities and drafts.
   */
  private static Entity issueOf(Entity entity) {
    Entity issue = "Issue".equals(entity.getType()) ? entity : "IssueComment".equals(entity.getType()) || "IssueAttachment".equals(entity.getType()) ? AssociationSemantics.getToOne(entity, "issue") : null;
    return issue == null || EntityOperations.isRemoved(issue) || !"Issue".equals(issue.getType()) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) ? null : issue;
  }

  /**
   * The issue link the change is about, else the first changed link or property; null for an added
   * entity.
   */
  private static String memberName(TransientEntityChange change, Set<String> links) {
    if (change.getChangeType() == EntityChangeType.ADD) {
      return null;
    }
    for (String link : change.getChangedLinks()) {
      if (links.contains(link)) {
        return link;
      }
    }
    if (!change.getChangedLinks().isEmpty()) {
      return change.getChangedLinks().iterator().next();
    }
    Set<String> properties = change.getChangedProperties();
    return properties == null || properties.isEmpty() ? null : properties.iterator().next();
  }

  public void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> exceptions) {
  }
}
