/*
 * Keeps issue counts for watch folders whose size cannot be estimated cheaply, and resolves them
 * on later passes. count answers with a rough count or "?", and a "?" queues the folder in
 * processing. update retries each queued folder, keeps the issue query between passes, and writes
 * resolved counts into the caller's map. A small state machine drives the timer: a request wakes a
 * stopping or stopped counter, a pass that leaves nothing queued moves STARTED to STOPPING, and
 * executeCommand turns STOPPING or STARTING into a real timer stop or start.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Period;

public class FolderCounts {
  protected static Log log = LogFactory.getLog(FolderCounts.class);
  public TimerControlledObject timer;
  /**
   * Folders still waiting for a count; requestCount and update change it only while holding this
   * object's monitor.
   */
  public HashSetDecorator<Entity> processing = new HashSetDecorator<Entity>();

  /**
   * Issue queries kept across passes for folders whose rough count was still -1, so the query is
   * not rebuilt each pass; an entry is dropped once that folder's count is known.
   */
  private Map<Entity, Iterable<Entity>> issuesByFolder = MapSequence.fromMap(new HashMap<Entity, Iterable<Entity>>());

  private State state;

  public enum State {
    STARTED,
    STOPPING,
    STOPPED,
    STARTING
  }

  public FolderCounts(TimerControlledObject timer) {
    this.timer = timer;
    this.state = State.STARTED;
  }

  public String count(Entity folder) {
    int c = QueryOperations.roughCount(IssueFolderUtil.getOrderedIssuesProvider(folder).getIssues(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), new Context(), false));
    // A result of -1 from roughCount means no cheap estimate exists, so the folder is queued and
    // "?" is returned until update resolves it.
    if (c == -1) {
      this.requestCount(folder);
    }
    return (c != -1 ? String.valueOf(c) : "?");
  }

  public String requestCount(Entity folder) {
    // A folder that is still new is only logged with a stack trace and is never queued.
    if (!(EntityOperations.isNew(folder))) {
      synchronized (this) {
        processing.add(folder);
        this.countRequested(folder);
      }
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Count for unflushed WatchFolder requested", new Throwable());
      }
    }
    return "?";
  }

  /**
   * processedFolders is filled in place: each queued folder whose rough count is no longer -1 gets
   * its count. Null or deleted folders leave the queue without an entry, and any key already in
   * the map also leaves the queue.
   */
  public void update(Map<Entity, Integer> processedFolders) {
    synchronized (this) {
      final Set<Entity> removed = SetSequence.fromSet(new HashSet<Entity>());
      for (Entity folder : SetSequence.fromSet(processing)) {
        int c = -1;
        if (!(EntityOperations.equals(folder, null)) && !(EntityOperations.isRemoved(folder))) {
          Iterable<Entity> issues = MapSequence.fromMap(issuesByFolder).get(folder);
          boolean canCache = false;
          if (issues == null) {
            canCache = true;
            issues = IssueFolderUtil.getOrderedIssuesProvider(folder).getIssues(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), new Context(), false);
          }
          c = QueryOperations.roughCount(issues);
          // Only a freshly built query is cached; a cached one that still gives -1 is kept
          // unchanged.
          if (c == -1 && canCache) {
            MapSequence.fromMap(issuesByFolder).put(folder, issues);
          }
        } else {
          SetSequence.fromSet(removed).addElement(folder);
        }
        if (c != -1) {
          MapSequence.fromMap(processedFolders).put(folder, c);
        }
      }
      processing.removeAll(MapSequence.fromMap(processedFolders).keySet());
      processing.removeAll(removed);
      for (Entity folder : MapSequence.fromMap(processedFolders).keySet()) {
        MapSequence.fromMap(issuesByFolder).removeKey(folder);
      }
      this.updateFinished();
    }
  }

  /**
   * A stopped counter moves to STARTING, and a stopping one returns to STARTED; the timer itself
   * starts in executeCommand.
   */
  public void countRequested(Entity folder) {
    switch (state) {
      case STOPPING:
        state = State.STARTED;
        break;
      case STOPPED:
        processing.add(folder);
        state = State.STARTING;
        break;
    }
  }

  public void updateFinished() {
    switch (state) {
      case STARTED:
        if (processing.isEmpty()) {
          state = State.STOPPING;
        }
        break;
    }
  }

  public void executeCommand() {
    switch (state) {
      case STOPPING:
        timer.stop();
        state = State.STOPPED;
        break;
      case STARTING:
        timer.start(Period.seconds(5));
        state = State.STARTED;
        break;
    }
  }

  public boolean isInState(State state) {
    if (this.state == state) {
      return true;
    }
    return false;
  }

  public State _state() {
    return this.state;
  }
}
