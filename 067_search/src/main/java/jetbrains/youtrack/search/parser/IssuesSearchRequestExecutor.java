/*
 * Evaluates a parsed search request as a lazy issue query. The base executor calls one hook per
 * search term; each hook turns the term into an entity iterable by way of a field filter, the
 * full-text index or a saved folder's issue provider. The and and or hooks combine these iterables
 * with intersect and union. merge then folds the inherited pos and neg maps into the final result.
 * While merging, it records the project ids found in positive query trees, and callers read them
 * through getPositiveProjectIds once filtering has finished.
 */
package jetbrains.youtrack.search.parser;

import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class IssuesSearchRequestExecutor extends SearchRequestExecutor<Iterable<Entity>> {
  /**
   * Filled only inside merge, so it stays empty until a filter run has merged;
   * getPositiveProjectIds hands out this same set.
   */
  private final Set<EntityId> positiveProjects = new HashSetDecorator();

  public IssuesSearchRequestExecutor() {
  }

  @Nullable
  protected Iterable<Entity> filterContextIssueFolder(@NotNull Entity folder, IContext context, Entity me) {
    return IssueFolderUtil.getOrderedIssuesProvider(folder).getIssues(me, context, false, false);
  }

  protected Iterable<Entity> hasField(IField field, boolean nodeIsPos) {
    return field.filterHasField(context, me);
  }

  protected Iterable<Entity> getValue(IField field, IFieldValue value, boolean nodeIsPos) {
    return field.filter(value, context, me);
  }

  protected Iterable<Entity> getRangeValue(IField field, List<IFieldValue> leftValue, List<IFieldValue> rightValue, boolean nodeIsPos, _FunctionTypes._void_P1_E0<? super Integer> assertMaxValues) {
    // The limit callback is passed straight to the field rather than invoked here.
    return field.getIssueRange(leftValue, rightValue, context, me, assertMaxValues);
  }

  @NotNull
  protected Iterable<Entity> filterText(boolean pos, String text) {
    return fullTextSearch(pos, text);
  }

  protected Iterable<Entity> and(@NotNull Iterable<Entity> left, @NotNull Iterable<Entity> right) {
    return QueryOperations.intersect(left, right);
  }

  protected Iterable<Entity> or(@NotNull Iterable<Entity> left, @NotNull Iterable<Entity> right) {
    return QueryOperations.union(left, right);
  }

  /**
   * Positive groups intersect, and each negative group is then excluded; for example pos {A, B}
   * and neg {C} give (A ∩ B) minus C, while empty maps give every issue.
   */
  @NotNull
  protected Iterable<Entity> merge() {
    Iterable<Entity> result = null;
    for (Iterable<Entity> p : Sequence.fromIterable(((Iterable<Iterable<Entity>>) MapSequence.fromMap(pos).values()))) {
      // Only positive group results are inspected, so negative terms never add project ids.
      considerPositiveProject(p);
      if (result == null) {
        result = p;
      } else {
        result = QueryOperations.intersect(result, p);
      }
    }
    for (Iterable<Entity> n : Sequence.fromIterable(((Iterable<Iterable<Entity>>) MapSequence.fromMap(neg).values()))) {
      if (result == null) {
        // With no positive group, negatives are subtracted from the set of all issues.
        result = QueryOperations.queryGetAll("Issue");
      }
      result = QueryOperations.exclude(result, n);
    }
    return (result != null ? result : QueryOperations.queryGetAll("Issue"));
  }

  private void considerPositiveProject(Iterable<Entity> p) {
    // Only iterables that keep their query tree can be inspected; any other result adds no project
    // ids.
    if (p instanceof TreeKeepingEntityIterable) {
      jetbrains.exodus.query.TreeKeepingEntityIterable tkei = (jetbrains.exodus.query.TreeKeepingEntityIterable) p;
      NodeBase tree = tkei.getTree();
      considerPositiveProjectNode(tree);
    }
  }

  // Collects project ids from "project" link conditions, descending into AND nodes
  private void considerPositiveProjectNode(NodeBase tree) {
    // Other node kinds, such as an OR, are not descended, so a project named only inside a
    // disjunction is not recorded.
    if (tree instanceof LinkEqual) {
      LinkEqual link = (LinkEqual) tree;
      if (nullSafeEquals(link.getName(), "project")) {
        positiveProjects.add(link.getToId());
      }
    }
    if (tree instanceof And) {
      And operator = (And) tree;
      considerPositiveProjectNode(operator.getLeft());
      considerPositiveProjectNode(operator.getRight());
    }
  }

  @NotNull
  protected Iterable<Entity> empty() {
    return QueryOperations.empty("Issue");
  }

  public Set<EntityId> getPositiveProjectIds() {
    return positiveProjects;
  }

  /**
   * A negative text term yields all issues minus the matches, so "-foo" returns every issue whose
   * indexed text does not match foo.
   */
  public static Iterable<Entity> fullTextSearch(boolean pos, String text) {
    Iterable<Entity> matchingIssues = TextIndexOperations.search(null, "Issue", text);
    return pos ? matchingIssues : QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), matchingIssues);
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    // Two nulls compare equal, and a null never equals a non-null value.
    return first != null ? first.equals(second) : first == second;
  }
}
