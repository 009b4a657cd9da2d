/*
 * Keeps a registry of named background jobs so that at most one job per action name exists for
 * each combination of entity parameters, or globally when no entities are given, and queues them
 * on a shared JobProcessor. A job is looked up or registered under a key built from its entities'
 * id strings, and it is also indexed under each single entity so callers can ask whether any
 * pending work touches that entity. Lookup and queueing happen under one lock. Handlers attached
 * to each job clear its entries when it finishes. Once the last job touching an entity is removed,
 * the release handlers registered for that entity run.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.event.EventMarker;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.RuleEngine;

import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class UserActionJobContainer {
  /**
   * Lock that makes lookup-then-register plus queueing atomic, and also guards removal from the
   * finished handler.
   */
  private final Object synchObject = new Object();
  /**
   * Key is the combined id suffix of all parameters; the inner map goes from action name to job.
   */
  private final Map<Object, Map<String, UserActionJob>> jobs = new ConcurrentHashMap<Object, Map<String, UserActionJob>>();
  private final Map<String, UserActionJob> globalJobs = new ConcurrentHashMap<String, UserActionJob>();
  /**
   * Key is the suffix of a single entity, so a job with entities A and B is reachable from both A
   * and B here.
   */
  private final Map<Object, Map<String, UserActionJob>> dependency = new ConcurrentHashMap<Object, Map<String, UserActionJob>>();
  private final EntityReleaseHandlersContainer entityReleaseHandlersContainer = new EntityReleaseHandlersContainer();
  /**
   * Set by the starting handler and cleared by the finished handler of whichever job last fired
   * them.
   */
  private String currentJobName = null;
  private final JobProcessor jobProcessor;

  public UserActionJobContainer(JobProcessor jobProcessor) {
    this.jobProcessor = jobProcessor;
  }

  /**
   * Creates the silent transactional job from a transaction-safe task of the environment,
   * using the caller's bean container while doing so.
   */
  public void addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(@NotNull final Entity user, final Runnable nonTransactionalAction, final String actionName, final Entity... param) {
    // Read on the calling thread, because the task may run on another thread that lacks this web
    // scope.
    final BeanContainer beanContainer = WebLocalScope.getContainer();
    ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEnvironment().executeTransactionSafeTask(new Runnable() {
      public void run() {
        // Whatever container the executing thread already had is put back afterwards, or removed
        // if it had none, so the caller's container does not leak into later work on that thread.
        final BeanContainer oldContainer = WebLocalScope.getContainerDontCreate();
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          getOrCreateSilentTransactionalJobOnBehalfOf(user, nonTransactionalAction, actionName, param);
        } finally {
          if (oldContainer != null) {
            WebLocalScope.setLocalBeanContainer(oldContainer);
          } else {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
    });
  }

  public UserActionJob getOrCreateSilentTransactionalJobOnBehalfOf(@NotNull final Entity owner, final Runnable nonTransactionalAction, final String actionName, final Entity... param) {
    // The wrapped action runs inside a transaction as the owner, with rule processing, issue
    // updates and duplicate processing switched off for this job. The finally blocks undo these
    // steps in reverse order even if the action throws.
    return getOrCreateUserActionJob(new UserActionJob(new Runnable() {
      public void run() {
        try {
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
          ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).add();
          IssueImpl.setUpdateEnabled(false);
          IssueImpl.setDuplicatesProcessingEnabled(false);
          try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(owner);
            _Txn.run(new _FunctionTypes._void_P0_E0() {
              public void invoke() {
                nonTransactionalAction.run();
              }
            });
          } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
          }
        } finally {
          IssueImpl.setDuplicatesProcessingEnabled(true);
          IssueImpl.setUpdateEnabled(true);
          ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).remove();
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
        }
      }
    }, actionName), actionName, param);
  }

  public UserActionJob getOrCreateJob(Runnable action, String actionName, Entity... param) {
    return getOrCreateUserActionJob(new UserActionJob(action, actionName), actionName, param);
  }

  public UserActionJob getOrCreateJobWithDelay(Runnable action, String actionName, long delay, Entity... param) {
    return getOrCreateUserActionJobWithDelay(new UserActionJob(action, actionName), actionName, delay, param);
  }

  /**
   * Lookup and queueing share one lock, so two callers with the same name and parameters both get,
   * and queue, the same job.
   */
  public UserActionJob getOrCreateUserActionJob(UserActionJob userActionjob, String actionName, Entity... param) {
    final UserActionJob result;
    synchronized (synchObject) {
      result = retrieveUserActionJob(userActionjob, actionName, param);
      jobProcessor.queue(result);
    }
    return result;
  }

  public boolean isFinished() {
    return jobProcessor.isFinished();
  }

  private UserActionJob getOrCreateUserActionJobWithDelay(UserActionJob userActionjob, String actionName, long delay, Entity... param) {
    final UserActionJob result;
    synchronized (synchObject) {
      result = retrieveUserActionJob(userActionjob, actionName, param);
      jobProcessor.queueIn(result, delay);
    }
    return result;
  }

  /**
   * Returns the job already registered under this action name and parameter key, in which case the
   * passed job is discarded. Otherwise it registers the passed job with id actionName + key.
   */
  private UserActionJob retrieveUserActionJob(UserActionJob userActionjob, String actionName, Entity... param) {
    final String id = getIdSuffix(param);
    // Per-entity keys are computed only when the combined key is non-empty; null entities add no
    // per-entity key.
    final Iterable<Object> ids = (id != null && id.length() != 0) ? getIdSuffixes(param) : null;

    Map<String, UserActionJob> userActionJobs;
    // No entities means the global map. Calling with one null entity still gives the non-empty key
    // "-", so it goes in the per-parameter map.
    if (param.length == 0) {
      userActionJobs = globalJobs;
    } else {
      userActionJobs = MapSequence.fromMap(jobs).get(id);
      if (userActionJobs == null) {
        userActionJobs = new ConcurrentHashMap<String, UserActionJob>();
        MapSequence.fromMap(jobs).put(id, userActionJobs);
      }
    }
    UserActionJob result = userActionJobs.get(actionName);
    if (result != null) {
      return result;
    }
    userActionjob.setId(actionName + id);
    result = userActionjob;
    userActionJobs.put(actionName, result);
    registerDependency(ids, actionName, result);

    // The identity check stops a finished job from removing a newer job registered later under the
    // same name and key. An empty key maps back to the global branch, matching the choice made
    // above.
    result.registerJobFinishedHandler(new JobHandler() {
      public void handle(Job job) {
        currentJobName = null;
        synchronized (synchObject) {
          final Map<String, UserActionJob> current = (id == null || id.length() == 0) ? globalJobs : jobs.get(id);
          if (current != null && current.get(actionName) == userActionjob) {
            removeJob(((id == null || id.length() == 0) ? null : id), ids, actionName);
          }
        }
      }
    });
    result.registerJobStartingHandler(new JobHandler() {
      public void handle(Job job) {
        currentJobName = actionName;
      }
    });

    return result;
  }

  public boolean hasNotFinishedJobForParams(Entity... param) {
    return getNotFinishedJobForParams(param) != null;
  }

  /**
   * Finds a job only for this exact parameter combination, not for jobs that merely include one of
   * these entities; with no entities it looks under the empty key, which the global jobs never
   * use.
   */
  public UserActionJob getNotFinishedJobForParams(Entity... param) {
    if (param.length >= 0) {
      final String id = getIdSuffix(param);
      final Map<String, UserActionJob> jobs = this.jobs.get(id);
      if (jobs != null) {
        for (final UserActionJob job : CollectionSequence.fromCollection(jobs.values())) {
          if (job.getState() != UserActionJob.State.FINISHED) {
            return job;
          }
        }
      }
    }
    return null;
  }

  /**
   * Unlike the exact-key lookup, this looks in the per-entity index, so any job whose parameters
   * include this entity counts.
   */
  public boolean hasNotFinishedJobForEntity(Entity param) {
    if (param != null) {
      final String id = getIdSuffix(param);
      final Map<String, UserActionJob> dependencies = this.dependency.get(id);
      if (dependencies != null) {
        for (final UserActionJob dependency : CollectionSequence.fromCollection(dependencies.values())) {
          if (dependency.getState() != UserActionJob.State.FINISHED) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the container's own live map when one exists, so later job changes show through. The
   * empty fallback is immutable.
   */
  public Map<String, UserActionJob> getJobsForParams(Entity... param) {
    if (param.length == 0) {
      return globalJobs;
    }
    final String id = getIdSuffix(param);
    final Map<String, UserActionJob> jobs = this.jobs.get(id);
    if (jobs == null) {
      return Collections.emptyMap();
    }
    return jobs;
  }

  /**
   * Appends '-' plus the entity's id string for each parameter, or just '-' for a null one. One
   * entity with id string X gives "-X", the same form getIdSuffixes and the release handler
   * registry use, which is what lets the three indexes share keys.
   */
  private String getIdSuffix(Entity... param) {
    StringBuilder sb = Sequence.fromIterable(Sequence.fromArray(param)).foldRight(new StringBuilder(), new IRightCombinator<Entity, StringBuilder>() {
      public StringBuilder combine(Entity it, StringBuilder s) {
        return s.append('-').append((EntityOperations.equals(it, null) ? "" : it.toIdString()));
      }
    });
    return sb.toString();
  }

  /**
   * Produces the per-entity keys for the dependency index, skipping nulls so no "-" entry is
   * created.
   */
  private Iterable<Object> getIdSuffixes(Entity... params) {
    List<Object> result = ListSequence.fromList(new ArrayList<Object>());
    for (Entity param : params) {
      if (param != null) {
        ListSequence.fromList(result).addElement("-" + param.toIdString());
      }
    }
    return result;
  }

  private void registerDependency(Iterable<Object> ids, String actionName, UserActionJob job) {
    for (Object id : Sequence.fromIterable(ids)) {
      Map<String, UserActionJob> userActionJobMap = MapSequence.fromMap(dependency).get(id);
      if (userActionJobMap == null) {
        userActionJobMap = new ConcurrentHashMap<String, UserActionJob>();
        MapSequence.fromMap(dependency).put(id, userActionJobMap);
      }
      MapSequence.fromMap(userActionJobMap).put(actionName, job);
    }
  }

  /**
   * When an entity's map empties, its release handlers run before its entry is dropped.
   */
  private void unregisterDependency(Iterable<Object> ids, String actionName) {
    if (ids == null) {
      return;
    }
    for (Object id : Sequence.fromIterable(ids)) {
      Map<String, UserActionJob> userActionJobMap = MapSequence.fromMap(dependency).get(id);
      MapSequence.fromMap(userActionJobMap).removeKey(actionName);
      if (MapSequence.fromMap(userActionJobMap).isEmpty()) {
        entityReleaseHandlersContainer.notifyReleaseHandlers(id);
        dependency.remove(id);
      }
    }
  }

  /**
   * Takes the same lock again; this is re-entrant when called from the finished handler, which
   * already holds it.
   */
  private void removeJob(Object id, Iterable<Object> ids, String actionName) {
    synchronized (synchObject) {
      // Global jobs were never added to the per-entity index, so there is nothing to unregister
      // for them.
      if (id == null) { // global job
        globalJobs.remove(actionName);
      } else {
        Map<String, UserActionJob> actionJobs = jobs.get(id);
        actionJobs.remove(actionName);
        // The emptied parameter map is dropped so lookups by these parameters return null or empty
        // again.
        if (actionJobs.isEmpty()) {
          jobs.remove(id);
        }
        unregisterDependency(ids, actionName);
      }
    }
  }

  public String getCurrentJobName() {
    return currentJobName;
  }

  /**
   * Counts only per-parameter jobs; global jobs are checked by hasGlobalJobs.
   */
  public boolean hasJobs() {
    for (final Map<String, UserActionJob> actionJobMap : CollectionSequence.fromCollection(jobs.values())) {
      if (!actionJobMap.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  public boolean hasGlobalJobs() {
    return !globalJobs.isEmpty();
  }

  public boolean hasGlobalJob(String jobName) {
    return globalJobs.containsKey(jobName);
  }

  public void registerEntityReleaseHandler(Entity entity, Runnable handler) {
    entityReleaseHandlersContainer.registerEntityReleaseHandler(entity, handler);
  }

  public void unregisterEntityReleaseHandler(Runnable handler) {
    entityReleaseHandlersContainer.unregisterEntityReleaseHandler(handler);
  }

  /**
   * Holds callbacks per entity key and runs them when the container reports that the entity has no
   * more dependent jobs. Its methods are synchronized on this instance, not on the outer lock.
   */
  public class EntityReleaseHandlersContainer {
    private final Map<Object, List<Runnable>> releaseHandlers = MapSequence.fromMap(new HashMap<Object, List<Runnable>>());
    /**
     * Reverse map so a handler can be unregistered without its entity being passed again.
     */
    private final Map<Runnable, String> handlerIds = MapSequence.fromMap(new HashMap<Runnable, String>());

    public synchronized void registerEntityReleaseHandler(Entity entity, Runnable handler) {
      // Uses the same single-entity key form as the dependency index, so notifications for that
      // entity reach this list.
      final String id = getIdSuffix(entity);
      MapSequence.fromMap(handlerIds).put(handler, id);
      List<Runnable> list = MapSequence.fromMap(releaseHandlers).get(id);
      if (list == null) {
        MapSequence.fromMap(releaseHandlers).put(id, list = ListSequence.fromList(new LinkedList<Runnable>()));
      }
      ListSequence.fromList(list).addElement(handler);
    }

    /**
     * A handler that was never registered looks up a null key, finds no list, and nothing happens.
     */
    public synchronized void unregisterEntityReleaseHandler(Runnable handler) {
      final String id = MapSequence.fromMap(handlerIds).get(handler);
      final List<Runnable> list = MapSequence.fromMap(releaseHandlers).get(id);
      if (list != null) {
        ListSequence.fromList(list).removeElement(handler);
      }
    }

    /**
     * Handlers run on the thread removing the job and stay registered afterwards, so they run
     * again each time that entity's last job is removed.
     */
    public synchronized void notifyReleaseHandlers(Object id) {
      final List<Runnable> list = MapSequence.fromMap(releaseHandlers).get(id);
      if (list != null) {
        for (final Runnable handler : ListSequence.fromList(list)) {
          handler.run();
        }
      }
    }
  }
}
