/*
 * Works out, for one issue, who watches it and caches the result. Direct watchers are owners of
 * tag watch rules that match MASK and who can read the issue, plus the users who starred it. Users
 * reached only through other issues in the same duplicate cluster are kept apart. calculate fills
 * every cache in one pass, the two getters run it lazily, and reset clears everything so the next
 * call recomputes. isStarrer and isDuplicateStarrer read sets that only calculate creates, so
 * calculate must run before either is called.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.util.EntityIdSetFactory;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.core.security.Security;
import jetbrains.youtrack.core.watchFolder.RuleType;

public class IssueWatchers {

  /**
   * A watch rule counts only when RuleType.is accepts its mask against this combination of five
   * notification types.
   */
  public static final int MASK = RuleType.NOTIFY_ON_COMMENT_POST.mask | RuleType.NOTIFY_ON_ISSUE_UPDATE.mask | RuleType.NOTIFY_ON_NEW_ISSUE.mask | RuleType.NOTIFY_ON_ISSUE_RESOLVE.mask | RuleType.NOTIFY_ON_VOTE.mask;

  private Iterable<Entity> watchers;
  /**
   * Null means the VIEW_WATCHERS check has not run yet, so the boxed Boolean doubles as a cache
   * flag.
   */
  private Boolean accessible;
  /**
   * Maps each user to the duplicate issue that brought them in.
   */
  private Map<Entity, Entity> duplicatesWatchers;
  private EntityIdSet starrers;
  /**
   * Holds user entities, while starrers holds persistent entity ids.
   */
  private HashSet duplicateStarrers;
  private final Entity issue;

  public IssueWatchers(Entity issue) {
    this.issue = issue;
    reset();
  }

  /**
   * Also clears accessible, so a permission change is seen on the next isAccessible call.
   */
  public void reset() {
    accessible = null;
    watchers = null;
    duplicatesWatchers = null;
    starrers = null;
    duplicateStarrers = null;
  }

  public boolean isCalculated() {
    return watchers != null && duplicatesWatchers != null;
  }

  /**
   * Returns -1 instead of triggering calculate. The two parts do not overlap, because calculate
   * removes direct watchers from the duplicates map.
   */
  public int getSize() {
    if (!isCalculated()) {
      return -1;
    }
    return QueryOperations.getSize(watchers) + MapSequence.fromMap(duplicatesWatchers).count();
  }

  public boolean isAccessible() {
    if (accessible == null) {
      accessible = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.VIEW_WATCHERS, issue);
    }
    return accessible;
  }

  public Iterable<Entity> getWatchers() {
    if (watchers == null) {
      calculate();
    }
    return watchers;
  }

  public Map<Entity, Entity> getDuplicatesWatchers() {
    if (duplicatesWatchers == null) {
      calculate();
    }
    return duplicatesWatchers;
  }

  public boolean isStarrer(Entity user) {
    // Looks the user up by persistent id, matching how starrers was built from the entity store.
    return this.starrers.contains(DnqUtils.toPersistentId(user));
  }

  public boolean isDuplicateStarrer(Entity user) {
    return this.duplicateStarrers.contains(user);
  }

  private Map<Entity, Entity> calculateDuplicateWachersAndStarrers(PersistentStoreTransaction txn) {
    // A missing duplicateCluster reads as 0, which means the issue has no duplicates.
    long clusterId = (Long) PrimitiveAssociationSemantics.get(this.issue, "duplicateCluster", Long.class, 0L);
    if (clusterId == 0) {
      return (Map<Entity, Entity>) Collections.EMPTY_MAP;
    }
    Entity me = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // Other issues in the same cluster, excluding this one, narrowed to projects where the current
    // user may view watchers.
    Iterable<Entity> duplicates = ((Permissions) ServiceLocator.getBean("permissions")).apply(me, QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", Long.valueOf(clusterId))), QueryOperations.singleton(this.issue)), ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(me, Permission.VIEW_WATCHERS, false));
    Map<Entity, Entity> result = new HashMap<Entity, Entity>();
    String star = ((StarService) ServiceLocator.getBean("starService")).getStarName();
    // Finds the star-named tags attached to any duplicate, then turns them into an id set for
    // quick membership tests.
    TreeKeepingEntityIterable tkei = QueryOperations.query(QueryOperations.selectManyDistinct(duplicates, "tags"), "IssueTag", new PropertyEqual("name", star));
    EntityIterableBase source = ((EntityIterableBase) tkei.instantiate()).getSource();
    EntityIdSet stars;
    // An EMPTY source gets a fresh empty set instead of a toSet call.
    if (source == EntityIterableBase.EMPTY) {
      stars = EntityIdSetFactory.newSet();
    } else {
      stars = source.toSet(txn);
    }
    for (Entity issue : Sequence.fromIterable(duplicates)) {
      addDirectTagWatchers(issue, result);
      // Skips scanning each issue's tags when no duplicate carries a star tag.
      if (stars.count() > 0) {
        addDuplicateStarrers(issue, result, stars);
      }
    }
    return result;
  }

  private void addDuplicateStarrers(Entity issue, Map<Entity, Entity> result, EntityIdSet stars) {
    for (Entity tag : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags"))) {
      if (stars.contains(tag.getId())) {
        Entity user = AssociationSemantics.getToOne(tag, "owner");
        // If a user stars several duplicates, the last one iterated stays in the map. These
        // starrers get no READ check, unlike rule owners.
        result.put(user, issue);
        duplicateStarrers.add(user);
      }
    }
  }

  private void addDirectTagWatchers(Entity issue, Map<Entity, Entity> result) {
    for (Entity user : Sequence.fromIterable(getIssueTagWatchers(issue))) {
      result.put(user, issue);
    }
  }

  private Iterable<Entity> getIssueStarrers(Entity issue, String star) {
    // Owners of this issue's tags whose name equals the star name, with each owner listed once.
    return QueryOperations.selectDistinct(QueryOperations.query(AssociationSemantics.getToMany(issue, "tags"), "IssueTag", new PropertyEqual("name", star)), "owner");
  }

  private Iterable<Entity> getIssueTagWatchers(Entity issue) {
    Iterable<Entity> watchRules = QueryOperations.selectManyDistinct(AssociationSemantics.getToMany(issue, "tags"), "watchRules");
    Set<Entity> owners = new HashSet<Entity>();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity rule : Sequence.fromIterable(watchRules)) {
      if (RuleType.is(((Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null)).intValue(), IssueWatchers.MASK)) {
        Entity owner = AssociationSemantics.getToOne(rule, "owner");
        // Each owner is checked for access only once. For example, two matching rules owned by the
        // same user give one permission check and one entry.
        if (!owners.contains(owner)) {
          owners.add(owner);
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, owner, issue)) {
            result.add(owner);
          }
        }
      }
    }
    return result;
  }

  public void calculate() {
    // Holds only rule owners at first; starrers are unioned in below.
    watchers = getIssueTagWatchers(issue);
    Iterable<Entity> originalStarrers = getIssueStarrers(issue, ((StarService) ServiceLocator.getBean("starService")).getStarName());
    PersistentStoreTransaction txn = (PersistentStoreTransaction) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getCurrentTransaction();
    // Unwraps the query to its underlying entity iterable so the starrers can be read as an id set
    // in the current transaction.
    EntityIterableBase eib = ((EntityIterableBase) (EntityIterable) ((StaticTypedIterableDecorator) originalStarrers).instantiate()).getSource();
    if (eib == EntityIterableBase.EMPTY) {
      starrers = EntityIdSetFactory.newSet();
    } else {
      starrers = eib.toSet(txn);
    }
    watchers = QueryOperations.union(watchers, originalStarrers);
    // Must be created before the duplicates pass, because addDuplicateStarrers adds to it.
    duplicateStarrers = new HashSet();
    duplicatesWatchers = calculateDuplicateWachersAndStarrers(txn);
    // Removes every direct watcher, so the map keeps only users reached solely through duplicates.
    for (Entity user : Sequence.fromIterable(watchers)) {
      MapSequence.fromMap(duplicatesWatchers).removeKey(user);
    }
  }

  public Entity getIssue() {
    return this.issue;
  }
}
