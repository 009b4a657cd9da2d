/*
 * Works out, in a background job, where an issue sits in the results of a search query or folder,
 * finds its previous and next issues and the total count, and passes the resulting PageData to a
 * callback. start captures the caller's web bean container and current user and queues a
 * CalculationJob. The job re-installs them, parses the query, walks the results with an
 * IssuesVisitor and reports unless stopped. Callers must keep calling tick, since the job gives up
 * after stop or 20 seconds without a tick. getPageDataImmediately reuses the job's parameters to
 * compute the position synchronously, without the size.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.RequestBuilder;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.WebLocalScope;

public class PageDataCalculator {
  /**
   * Longest gap allowed between tick calls before a running job treats itself as stopped.
   */
  private static final long LAST_TICK_TIMEOUT = 20000l; // in milliseconds

  private volatile boolean stopped;
  private volatile long lastTickTime;
  private CalculationJob calculationJob;

  public PageDataCalculator() {
    // Starts the timeout window at construction, so a job started soon after is not already stale.
    tick();
  }

  public void start(_FunctionTypes._void_P1_E0<? super PageData> setPageData, Entity issue, String query, Entity folder, Integer expectedIndex) {
    // The container and user are read here on the calling thread; execute later re-installs them
    // on the job processor's thread.
    calculationJob = new CalculationJob(setPageData, issue, query, folder, expectedIndex, WebLocalScope.getContainer(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("asyncUIJobProcessor")).queue(calculationJob, Priority.highest);
  }

  public void tick() {
    lastTickTime = System.currentTimeMillis();
  }

  public void stop() {
    stopped = true;
  }

  public PageData getPageDataImmediately() {
    // start must have run first, since calculationJob is only assigned there; the query runs on
    // the calling thread.
    return calculationJob.getSizelessPageDataImmediately();
  }

  private static IssuesVisitor indexOf(Iterable<Entity> issues, Entity issue, Integer expectedIndex) {
    @SuppressWarnings("unchecked") Iterator<Entity> iterator = Sequence.fromIterable(issues).iterator();
    IssuesVisitor visitor;
    // For an EntityIterator, issues are compared by EntityId read with nextId, so entities are
    // loaded only when turned into siblings; otherwise whole entities are compared.
    if (!(iterator instanceof EntityIterator)) {
      visitor = new EntityIssuesVisitor(iterator, issue);
    } else {
      visitor = new EntityIdIssuesVisitor((EntityIterator) (Object) iterator, issue.getId());
    }
    // A null expected index counts as 0.
    visitor.visit(expectedIndex != null ? expectedIndex : 0);
    return visitor;
  }

  private static abstract class IssuesVisitor<I extends Iterator, T> {

    private I iterator;
    private T searched;
    private Integer index;
    private PageData.Sibling prev;
    private PageData.Sibling next;

    public IssuesVisitor(I iterator, T searched) {
      this.iterator = iterator;
      this.searched = searched;
    }

    /**
     * Walks the results once, remembering the items at expectedIndex - 1 and expectedIndex as a
     * fallback. When the searched issue is found, its index and previous item are recorded, the
     * next element becomes next, and the loop breaks. If the issue never appears, the fallback
     * applies, e.g. expectedIndex 5 gives prev at 4, next at 5 and index 5, so index is always set
     * once visit returns.
     */
    public void visit(int expectedIndex) {
      PageData.Sibling expectedPrev = null;
      PageData.Sibling expectedNext = null;
      int index = 0;
      T prev = null;
      while (iterator.hasNext()) {
        T current = next(iterator);
        if (index == expectedIndex - 1) {
          expectedPrev = asSibling(current, index);
        } else if (index == expectedIndex) {
          expectedNext = asSibling(current, index);
        }
        if (this.index != null) {
          next = asSibling(current, index);
          break;
        } else if (eq(current, searched)) {
          this.index = index;
          // At position 0 prev is still null, so asSibling gives a null previous sibling.
          this.prev = asSibling(prev, index - 1);
        }
        prev = current;
        index++;
      }
      if (this.index == null) {
        this.prev = expectedPrev;
        this.next = expectedNext;
        this.index = expectedIndex;
      }
    }

    private PageData.Sibling asSibling(T t, int index) {
      Entity issue = asIssue(t);
      // A null issue maps to a null sibling; otherwise the sibling holds the id string from
      // IssueImpl.getId and the position.
      return !(EntityOperations.equals(issue, null)) ? new PageData.Sibling(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), index) : null;
    }

    protected abstract T next(I i);

    protected abstract boolean eq(T a, T b);

    protected abstract Entity asIssue(T t);
  }

  private static class EntityIssuesVisitor extends IssuesVisitor<Iterator<Entity>, Entity> {
    public EntityIssuesVisitor(Iterator<Entity> iterator, Entity searched) {
      super(iterator, searched);
    }

    @Override
    protected boolean eq(Entity a, Entity b) {
      return EntityOperations.equals(a, b);
    }

    @Override
    protected Entity next(Iterator<Entity> iterator) {
      return iterator.next();
    }

    @Override
    protected Entity asIssue(Entity t) {
      return t;
    }
  }

  private static class EntityIdIssuesVisitor extends IssuesVisitor<EntityIterator, EntityId> {
    public EntityIdIssuesVisitor(EntityIterator iterator, EntityId searched) {
      super(iterator, searched);
    }

    @Override
    protected boolean eq(EntityId a, EntityId b) {
      return a == b || (a != null && a.equals(b));
    }

    @Override
    protected EntityId next(EntityIterator iterator) {
      return iterator.nextId();
    }

    @Override
    protected Entity asIssue(EntityId t) {
      // Resolves the id through the current transient session, so it needs an active transaction,
      // which execute provides for the job.
      return t != null ? DnqUtils.cast(DnqUtils.getCurrentTransientSession().getEntity(t), "Issue") : null;
    }
  }

  private class CalculationJob extends Job {

    private _FunctionTypes._void_P1_E0<? super PageData> setPageData;

    private Entity issue;

    private String query;

    private BeanContainer container;

    private Entity currentUser;

    private Entity folder;

    private Integer expectedIndex;

    private CalculationJob(_FunctionTypes._void_P1_E0<? super PageData> setPageData, Entity issue, String query, Entity folder, Integer expectedIndex, BeanContainer container, Entity currentUser) {
      this.setPageData = setPageData;
      this.issue = issue;
      this.query = query;
      this.folder = folder;
      this.expectedIndex = expectedIndex;
      this.container = container;
      this.currentUser = currentUser;
    }

    @Override
    protected void execute() throws Throwable {
      // The previous container is saved so the processor thread is restored as found, whether the
      // job finishes or throws.
      BeanContainer oldContainer = WebLocalScope.getContainerDontCreate();
      try {
        WebLocalScope.setLocalBeanContainer(container);
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            try {
              PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
              // Queries run under a temporary principal for the user who called start; finally
              // unsets it even if doExecute throws.
              principalManager.setTemporaryServerPrincipal(CalculationJob.this.currentUser);
              doExecute();
            } finally {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
            }
          }
        });
      } finally {
        if (oldContainer != null) {
          WebLocalScope.setLocalBeanContainer(oldContainer);
        } else {
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    }

    private void doExecute() {
      // Stop is checked before each costly step (parsing, walking, counting, reporting), so a
      // stopped calculation ends early and never calls the callback late.
      if (isStopped()) {
        return;
      }
      Iterable<Entity> issues = parse();
      if (isStopped()) {
        return;
      }
      IssuesVisitor visitor = indexOf(issues, issue, expectedIndex);
      PageData pageData = PageData.NO_PAGER;
      if (visitor.index != null) {
        if (isStopped()) {
          return;
        }
        // The full result is counted only after the position is known.
        int size = QueryOperations.getSize(issues);
        pageData = new PageData(visitor.index, visitor.prev, visitor.next, size);
      }
      if (isStopped()) {
        return;
      }
      setPageData.invoke(pageData);
    }

    public PageData getSizelessPageDataImmediately() {
      Iterable<Entity> issues = parse();
      IssuesVisitor issuesVisitor = indexOf(issues, issue, expectedIndex);
      PageData pageData = PageData.NO_PAGER;
      if (issuesVisitor.index != null) {
        pageData = new PageData(issuesVisitor.index, issuesVisitor.prev, issuesVisitor.next, -1);
      }
      return pageData;
    }

    private Iterable<Entity> parse() {
      Context context = new Context();
      // The folder limits the parse only when it is present and not removed; otherwise null is
      // passed and only the query text applies.
      IParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(!(EntityOperations.equals(folder, null)) && !EntityOperations.isRemoved(folder) ? QueryOperations.<Entity>singleton(folder) : null, query, context);
      RequestBuilder builder = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(parseResult, context).secure();
      // Explicit sorting is added unless the parse result can be sorted by relevance for this user
      // and folder.
      if (!((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).canBeSortedByRelevance(currentUser, parseResult, folder)) {
        builder = builder.sort();
      }
      return builder.issues();
    }

    private boolean isStopped() {
      // True after stop, or when the last tick is more than LAST_TICK_TIMEOUT milliseconds old.
      return PageDataCalculator.this.stopped || System.currentTimeMillis() - PageDataCalculator.this.lastTickTime > LAST_TICK_TIMEOUT;
    }
  }
}
