/*
 * Looks up issues similar to a given issue through the query engine's similar-issue search, in two
 * ways: a static call that runs in the caller's current transient session, or a job queued with
 * highest priority on the shared UI job processor that later passes a bounded list to a callback.
 * The job captures the caller's web bean container, installs it on the worker thread, and restores
 * the worker's own container afterwards. The search is bracketed by the text index manager's begin
 * and end calls, and any text index transaction still open afterwards is aborted. Because the
 * issue may be edited while the search runs, the job repeats the search while summary or
 * description differ from the values read at its start.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.env.ContextualEnvironment;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Transaction;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;
import jetbrains.youtrack.core.security.Permissions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.WebLocalScope;

public class SimilarIssuesCalculator {
  public static final int NEW_ISSUE_SIMILAR = 7;

  // by default if issue a from project p and similar issue b, reside in the same project - give x times bonus 
  public static final float SAME_PROJECT_SCORE_MULTIPLE;

  // threshold to determine that issue isn't similar to sample
  public static final float NOT_SIMILAR_THRESHOLD;

  protected static Log log = LogFactory.getLog(SimilarIssuesCalculator.class);

  /**
   * Requesting user for every job this instance queues; each job passes it as the logged-in user
   * for the permission filter.
   */
  private Entity owner;

  static {
    // unparsable property values fall back to the defaults
    String multiple = System.getProperty("jetbrains.charisma.similarIssues.sameProjectMultiple");
    // Default multiplier is Euler's number, about 2.718; a property of "3" yields 3.0f, while
    // "abc" throws NumberFormatException, which is swallowed and leaves Math.E.
    float f = (float) Math.E;
    try {
      if (multiple != null) {
        f = Float.parseFloat(multiple);
      }
    } catch (Throwable e) {
    }
    SAME_PROJECT_SCORE_MULTIPLE = f;
    multiple = System.getProperty("jetbrains.charisma.similarIssues.notSimilarThreshold");
    // f is reset before the second parse, so a bad threshold value falls back to 0.045 rather than
    // keeping the multiplier parsed above.
    f = 0.045F;
    try {
      if (multiple != null) {
        f = Float.parseFloat(multiple);
      }
    } catch (Throwable e) {
    }
    NOT_SIMILAR_THRESHOLD = f;
  }

  public SimilarIssuesCalculator(Entity owner) {
    this.owner = owner;
  }

  /**
   * Returns at once: the search runs later on the async processor's thread, and onFinish receives
   * a list of at most count non-removed issues, possibly more than once when the issue changes
   * during the search.
   */
  public void findSimilar(final Entity issue, final int count, final _FunctionTypes._void_P1_E0<? super List<Entity>> onFinish) {
    // Zero or negative counts fail here with IllegalArgumentException before any job is built.
    if (count <= 0) {
      throw new IllegalArgumentException();
    }
    // The container is read now, on the requesting thread, because the job runs on another thread
    // where it has to be installed again.
    final SimilarIssuesSearchJob searchJob = new SimilarIssuesSearchJob(issue, owner, onFinish, WebLocalScope.getContainer(), count);
    if (log.isTraceEnabled()) {
      log.trace("added search job: " + searchJob.getId());
    }
    ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("asyncUIJobProcessor"))
      .queue(searchJob, Priority.highest);
  }

  /**
   * Must run inside a transient session, because the raw result is wrapped in the current one;
   * with applyPermissions false, every match is returned, drafts and deleted issues included.
   */
  public static Iterable<Entity> findSimilar(Entity sample, Entity loggedInUser, boolean applyPermissions) {
    YouTrackQueryEngine engine = (YouTrackQueryEngine) ServiceLocator.getBean("queryEngine");
    // sample has to be a TransientEntity; the engine searches by its persistent counterpart.
    EntityIterableBase similar = engine.findSimilarIssues(((TransientEntity) sample).getPersistentEntity());
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    final jetbrains.exodus.entitystore.EntityIterable wrapped;
    wrapped = session.createPersistentEntityIterableWrapper(similar);

    if (applyPermissions) {
      final Permissions permissions = (Permissions) ServiceLocator.getBean("permissions");
      return permissions.applyPreserveDraftsAndDeleted(loggedInUser, wrapped);
    }
    return wrapped;
  }
  /**
   * endSearch runs in finally, so the text index search is closed even when the action throws.
   */
  public static void executeSearchAction(Runnable action){
    TextIndexManagerImpl tim = (TextIndexManagerImpl) ServiceLocator.getBean("textIndexManager");
    tim.beginSearch();
    try {
      action.run();
    } finally {
      tim.endSearch();
    }
  }

  /**
   * Job that holds the sample, the requester, the caller's bean container, the result limit and
   * the callback, all fixed at construction.
   */
  private static class SimilarIssuesSearchJob extends CharismaJob {
    private final Entity sample;
    private final _FunctionTypes._void_P1_E0<? super List<Entity>> handleSearchFinish;
    private final Entity requester;
    private final BeanContainer container;
    private final int count;

    public SimilarIssuesSearchJob(Entity issue, Entity requester, final _FunctionTypes._void_P1_E0<? super List<Entity>> onFinish, BeanContainer container, int count) {
      super(issue);
      this.sample = issue;
      this.handleSearchFinish = onFinish;
      this.requester = requester;
      this.container = container;
      this.count = count;
    }

    @Override
    protected void execute() throws Throwable {
      // The worker thread's own container, which may be null, is kept so it can be put back after
      // the job.
      final BeanContainer oldContainer = WebLocalScope.getContainerDontCreate();
      try {
        WebLocalScope.setLocalBeanContainer(container);
        try {
          executeSearchAction(new Runnable() {
            @Override
            public void run() {
              doExecute();
            }
          });
        } finally {
          // Runs whether or not the search threw, so a text index transaction left open by it does
          // not outlive this job.
          ContextualEnvironment env = (ContextualEnvironment) (Environment) ServiceLocator.getBean("textIndexDataEnvironment");
          Transaction unfinishedTxn = env.getCurrentTransaction();
          if (unfinishedTxn != null) {
            if (log.isErrorEnabled()) {
              log.error("Text index transaction leak detected, resolving...");
            }
            unfinishedTxn.abort();
          }
        }
      } finally {
        // With no previous container, the local one is removed, so the requester's container never
        // stays bound to the worker thread.
        if (oldContainer != null) {
          WebLocalScope.setLocalBeanContainer(oldContainer);
        } else {
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    }

    /**
     * Each attempt runs in its own read-only transaction and sends its result to the callback
     * before checking whether the issue changed.
     */
    private void doExecute() {
      long t = System.nanoTime();
      long attempt = 0;
      // Holder objects, because the anonymous transaction body cannot assign to local variables of
      // this method.
      final Wrappers._T<String> summary = new Wrappers._T();
      final Wrappers._T<String> description = new Wrappers._T();
      final Wrappers._boolean summaryAndDescrChanged = new Wrappers._boolean();

      // The readable id is looked up only on the first attempt and is reused for logging.
      final Wrappers._T<String> id = new Wrappers._T(null);
      // The loop test runs attempt++ after each pass, so at most 101 passes run: pass 101 tests
      // 100 < 100, which is false. When it stops, attempt equals the number of passes.
      do {
        _Txn.runReadonly(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            if (id.value == null) {
              id.value = ((IssueImpl) DnqUtils.getPersistentClassInstance(sample, "Issue")).getId(sample);
            }
            summary.value = PrimitiveAssociationSemantics.get(sample, "summary", String.class, null);
            description.value = PrimitiveAssociationSemantics.getBlobAsString(sample, "description");
            if (log.isDebugEnabled()) {
              log.debug("Looking for similar for [" + id.value + "]: " + summary.value);
            }
            // Drops removed issues after the permission filter, keeps the first count, and hands
            // the callback a materialised list.
            handleSearchFinish.invoke(Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(findSimilar(sample, requester, true)).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return !EntityOperations.isRemoved(it);
              }
            }), count)).toListSequence());
            // After the session is reverted, summary and description are read again and compared
            // with the values this attempt searched with.
            DnqUtils.getCurrentTransientSession().revert();
            summaryAndDescrChanged.value = notEqualSummary(summary.value, PrimitiveAssociationSemantics.get(sample, "summary", String.class, null)) || notEqualDescription(description.value, PrimitiveAssociationSemantics.getBlobAsString(sample, "description"));
          }
        });
        // if summary or description changed try to search for similar job again - result can be inconsistent
      } while (attempt++ < 100 && summaryAndDescrChanged.value);
      t = System.nanoTime() - t;
      if (log.isDebugEnabled()) {
        // attempt equals the pass count, so a single pass logs no attempt note.
        log.debug("Get similar issues for [" + id.value + "] in " + String.format("%.2f", t / 1000000.) + "ms " + (attempt > 1 ? " using " + attempt + " attempts" : ""));
      }
    }


    /**
     * Null-aware inequality: two nulls compare equal, and null against a string counts as changed.
     */
    private static boolean notEqualSummary(Object value, Object other) {
      return value != null ? !value.equals(other) : value != other;
    }

    /**
     * Same null-aware rule as for summaries, applied to the description text.
     */
    private static boolean notEqualDescription(Object value, Object other) {
      return value != null ? !value.equals(other) : value != other;
    }

  }
}
