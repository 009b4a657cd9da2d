/*
 * Abstract base for the query language's fields. It gives neutral defaults (null, false or
 * pass-through) that subclasses override, and bases identity on getUniqueId, which defaults to
 * getPresentation. It also offers static lookups into the "CATEGORY" prefix tree, which is fetched
 * from the service locator. The list form of getIssueRange joins the single-pair ranges a subclass
 * supplies with a union and reports a running count to a callback.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.api.parser.DateGrouping;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTrees;

import org.jetbrains.annotations.Nullable;

public abstract class BaseField implements IField {
  /**
   * Sorts nulls first, then by getName. For example, null against a value gives -1, two nulls give
   * 0, and "Bug" sorts before "Feature".
   */
  public static final Comparator<IFieldValue> DEFAULT_COMPARATOR = new Comparator<IFieldValue>() {
    @Override
    public int compare(IFieldValue f1, IFieldValue f2) {
      final boolean f2IsNull = f2 == null;
      if (f1 == null) {
        return f2IsNull ? 0 : -1;
      } else if (f2IsNull) {
        return 1;
      } else {
        return f1.getName().compareTo(f2.getName());
      }
    }
  };

  protected BaseField() {
  }

  public abstract String getPresentation();

  /**
   * equals and hashCode both use this id, so a subclass that overrides it keeps the two
   * consistent.
   */
  public String getUniqueId() {
    return getPresentation();
  }

  public Iterable<String> getIdsForFieldValue(IFieldValue fieldValue, IContext context) {
    return Sequence.singleton(getUniqueId());
  }

  public Iterable<String> getCommandTreeKeys() {
    return getTreeKeys();
  }

  /**
   * Picks the first alias flagged isSort, or else the first alias, and capitalizes it. For
   * example, aliases "priority" and "prio" (sort) give "Prio". getAliases is iterated twice, so it
   * must be re-iterable.
   */
  @Override
  public String getSortName() {
    Iterable<FieldAlias> aliases = getAliases();
    FieldAlias sortName = Sequence.fromIterable(aliases).first();
    for (FieldAlias fa : getAliases()) {
      if (fa.isSort()) {
        sortName = fa;
        break;
      }
    }
    return org.apache.commons.lang.StringUtils.capitalize(sortName.getAlias());
  }

  public Iterable<Entity> filterHasField(IContext context, Entity me) {
    return null;
  }

  public boolean addHasField(Entity issueWrapper, boolean negative) {
    return false;
  }

  public Boolean matchesHasField(Entity issue, IContext context, Entity me) {
    return null;
  }

  public Comparator<IFieldValue> getFieldValuesComparator() {
    return DEFAULT_COMPARATOR;
  }

  @Override
  public boolean isVisible(Entity user) {
    return false;
  }

  @Override
  public void setVisible(Entity user, boolean value) {
  }

  public Boolean setIssueValue(Entity issue, IFieldValue filterField, IContext context, Entity me) {
    return false;
  }

  public boolean isAggregateable() {
    return false;
  }

  public Iterable<Entity> getIssueRange(IFieldValue firstValue, IFieldValue secondValue, IContext context, Entity me) {
    return null;
  }

  /**
   * Tries every start/end pair. A pair whose single range is null is skipped, and the others are
   * joined with a union. For example, 2 starts and 3 ends with all ranges non-null invoke the
   * callback with 1 through 6. Returns null when no pair gives a query, including when either list
   * is empty.
   */
  public Iterable<Entity> getIssueRange(List<IFieldValue> firstValues, List<IFieldValue> secondValues, final IContext context, final Entity me, _FunctionTypes._void_P1_E0<? super Integer> assertMaxValues) {
    int v = 0;
    Iterable<Entity> issues = null;
    for (final IFieldValue start : ListSequence.fromList(firstValues)) {
      for (final IFieldValue end : ListSequence.fromList(secondValues)) {
        final Iterable<Entity> conditionQuery = getIssueRange(start, end, context, me);
        if (conditionQuery != null) {
          v++;
          // The callback gets the count before the union grows, so a callback that throws stops
          // the query from being combined any further.
          assertMaxValues.invoke(v);
          issues = (issues == null ? conditionQuery : QueryOperations.union(issues, conditionQuery));
        }
      }
    }
    return issues;
  }

  public Boolean matchesIssueRange(final Entity issue, final IFieldValue start, final IFieldValue end, final IContext context, final Entity me) {
    return null;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> filteredIssues, Boolean asc) {
    return filteredIssues;
  }

  public Iterable<IFieldValue> getValues(Entity issue, Entity meUser, DateGrouping dateGrouping) {
    return null;
  }

  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity user, boolean withUserValueOnly) {
    return null;
  }

  @Override
  public String toString() {
    // Uses the first alias in upper case, for example "priority" becomes "PRIORITY".
    return Sequence.fromIterable(getAliases()).first().getAlias().toUpperCase();
  }

  @Override
  public boolean equals(Object object) {
    // Any two BaseField instances with the same unique id are equal, even if they are of different
    // subclasses.
    if (!(object instanceof BaseField)) {
      return false;
    }
    BaseField bf = (BaseField) object;
    return getUniqueId().equals(bf.getUniqueId());
  }

  @Override
  public int hashCode() {
    return getUniqueId().hashCode();
  }

  @Override
  public boolean isReadOnlyField() {
    return false;
  }

  public boolean isPredefined() {
    return false;
  }

  public boolean isPrototyped() {
    return false;
  }

  @Nullable
  public Entity getCustomFieldPrototype() {
    return null;
  }

  public int getVisibilityMask() {
    // -1 has every bit set.
    return -1;
  }

  @Nullable
  public ICommandExecutorFactory getRemoveValueCommandExecutorFactory(IContext context) {
    return null;
  }

  @Nullable
  public ICommandExecutorFactory getAddValueCommandExecutorFactory(IContext context) {
    return null;
  }

  /**
   * A field accepts a null command type, and any other type only when it is multivalued.
   */
  public boolean matchesCommandType(@Nullable PredefinedCommandType commandType) {
    return commandType == null || isMultivalue();
  }

  @Nullable
  public FieldValueRenderer getValueRenderer() {
    return null;
  }

  /**
   * Walks the tree along the characters of alias. Only when the whole alias matches a path does it
   * take the first node there that satisfies predicate. Returns that node's field, or null.
   */
  public static IField findCategoryField(final String alias, final IPredicate<BaseFieldNode> predicate) {
    final IPrefixTrees prefixTrees = (IPrefixTrees) ServiceLocator.getBean("prefixTrees");
    final BaseFieldNode n = prefixTrees.<BaseFieldNode>read("CATEGORY", new _FunctionTypes._return_P1_E0<BaseFieldNode, PrefixIterable>() {
      public BaseFieldNode invoke(PrefixIterable prefixTree) {
        BaseFieldNode result = null;
        PrefixIterator<BaseFieldNode> prefixIterator = prefixTree.prefixIterator();
        boolean moved = prefixIterator.move(new CharSequenceIterable(alias));
        if (moved) {
          result = Sequence.fromIterable(prefixIterator.getValues(predicate)).first();
        }
        return result;
      }
    });
    return n == null ? null : n.getField();
  }

  /**
   * Collects every descendant node that satisfies predicate, maps each to its field and drops
   * duplicates. The result is copied into an ArrayList inside read, so the lazy sequence is
   * evaluated while the tree is being read.
   */
  public static Iterable<IField> findCategoryFields(final IPredicate<BaseFieldNode> predicate) {
    final IPrefixTrees prefixTrees = (IPrefixTrees) ServiceLocator.getBean("prefixTrees");
    Iterable<IField> fields = prefixTrees.<List<IField>>read("CATEGORY", new _FunctionTypes._return_P1_E0<List<IField>, PrefixIterable>() {
      public List<IField> invoke(PrefixIterable prefixTree) {
        PrefixIterator<BaseFieldNode> prefixIterator = prefixTree.prefixIterator();
        Iterable<IField> fields = Sequence.fromIterable(prefixIterator.getDescendantValues(predicate)).select(new ISelector<BaseFieldNode, IField>() {
          public IField select(BaseFieldNode n) {
            return n.getField();
          }
        }).distinct();
        return ListSequence.fromListWithValues(new ArrayList<IField>(), fields);
      }
    });
    return fields;
  }
}
