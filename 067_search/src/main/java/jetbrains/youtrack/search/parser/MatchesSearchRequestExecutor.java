/*
 * Evaluates a search request against a single issue and answers true or false instead of building
 * a query. Each hook tests the stored issue through the matching method on the field, the text
 * index manager or a re-parsed saved folder query. and and or become plain boolean operators.
 * merge requires every filter group to pass its positive test and fail its negative one.
 */
package jetbrains.youtrack.search.parser;

import java.util.List;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MatchesSearchRequestExecutor extends SearchRequestExecutor<Boolean> {
  /**
   * The one issue that every hook tests.
   */
  private Entity issue;

  public MatchesSearchRequestExecutor(Entity issue) {
    this.issue = issue;
  }

  protected Boolean hasField(IField field, boolean nodeIsPos) {
    return field.matchesHasField(issue, context, me);
  }

  @Nullable
  protected Boolean filterContextIssueFolder(@NotNull Entity folder, IContext context, Entity me) {
    // The folder's stored query is parsed again through the "parser" bean on every call and
    // matched against the same issue.
    return ((Parser) ServiceLocator.getBean("parser")).parse(null, IssueFolderUtil.getOrderedIssuesProvider(folder).getQuery(), context).matchesIssue(issue, context, me);
  }

  protected Boolean getValue(IField field, IFieldValue value, boolean nodeIsPos) {
    return field.matchesIssue(issue, value, context, me);
  }

  /**
   * Every left/right pair counts as one value, and assertMaxValues gets the running count before
   * each check, so 2 left and 3 right values invoke it with 1 to 6; if either list is empty, the
   * result stays null.
   */
  protected Boolean getRangeValue(IField field, List<IFieldValue> leftValues, List<IFieldValue> rightValues, boolean nodeIsPos, _FunctionTypes._void_P1_E0<? super Integer> assertMaxValues) {
    Boolean issues = null;
    int values = 0;
    for (IFieldValue leftValue : ListSequence.fromList(leftValues)) {
      for (IFieldValue rightValue : ListSequence.fromList(rightValues)) {
        values++;
        assertMaxValues.invoke(values);
        issues = union(issues, field.matchesIssueRange(issue, leftValue, rightValue, context, me));
      }
    }
    return issues;
  }

  @NotNull
  protected Boolean filterText(boolean pos, String text) {
    // With pos false this returns true exactly when the text does not match the issue.
    return (pos == ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).matchesQuery(issue, text));
  }

  protected Boolean and(@NotNull Boolean left, @NotNull Boolean right) {
    return left && right;
  }

  protected Boolean or(@NotNull Boolean left, @NotNull Boolean right) {
    return left || right;
  }

  // Every filter group must be satisfied positively (if present) and not matched negatively
  @NotNull
  protected Boolean merge() {
    boolean result = true;
    // A group that appears in only one map is judged by that map alone.
    for (String filterGroup : SetSequence.fromSet(MapSequence.fromMap(pos).keySet()).union((ISequence<String>) SetSequence.fromSet(MapSequence.fromMap(neg).keySet()))) {
      boolean p = !MapSequence.fromMap(pos).containsKey(filterGroup) || (Boolean) MapSequence.fromMap(pos).get(filterGroup);
      boolean n = MapSequence.fromMap(neg).containsKey(filterGroup) && (Boolean) MapSequence.fromMap(neg).get(filterGroup);
      // For example pos {A: true} and neg {A: false, B: true} give false because of B; empty maps
      // give true.
      result = result && p && !n;
    }
    return result;
  }

  @NotNull
  protected Boolean empty() {
    // An empty result never matches the issue.
    return false;
  }
}
