/*
 * Turns a parsed search-request syntax tree into a result of type T, using subclass hooks to build
 * and combine the partial results. Control descends from filter through or-expressions (union),
 * and-expressions (intersection) and operands (a term or a bracketed or-expression) down to
 * filterRequestTerm. Each term resets the shared pos and neg maps and the context and me fields,
 * then the append helpers fill those maps with results keyed by field id. merge then produces the
 * term's result, and any text searches are ANDed onto it. Every value-expanding step is bounded by
 * MAX_VALUES_HANDLED, and going over it raises HeavyRequestException.
 */
package jetbrains.youtrack.search.parser;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.parser.search.HeavyRequestException;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SearchRequestExecutor<T> {
  /**
   * Per-term map from a field's unique id to the combined result of that field's positive
   * conditions. It is rebuilt as an insertion-ordered LinkedHashMap at the start of every term,
   * and entries under the same key are ORed together by append.
   */
  protected Map<String, T> pos;
  /**
   * Same as pos but for negated conditions; get(false) selects it.
   */
  protected Map<String, T> neg;
  /**
   * Set from the current term's caller in filterRequestTerm; pushQuotedValueState and
   * popQuotedValueState write the quoted flag into it around each getValue call.
   */
  protected IContext context;
  protected Entity me;

  /**
   * The system property youtrack.search.parser.maxValuesHandled overrides the limit. Without it,
   * the default is 200, or 20000 whenever jetbrains.exodus.query.reduceUnionsOfLinksDepth is set
   * to any integer.
   */
  public static final int MAX_VALUES_HANDLED = Integer.getInteger("youtrack.search.parser.maxValuesHandled",
      Integer.getInteger("jetbrains.exodus.query.reduceUnionsOfLinksDepth") == null ? 200 : 20000);

  public SearchRequestExecutor() {

  }

  @NotNull
  public T filter(final ASTNode searchRequest, @NotNull IContext context, Entity me) {
    if (hasErrors(searchRequest)) {
      return empty();
    } else {
      // Only the first folder is checked for null, so an empty or null-headed folder sequence
      // takes the plain path below.
      if (context.getContextFolders() != null && !EntityOperations.equals(QueryOperations.getFirst(context.getContextFolders()), null)) {
        IContext parentContext = new Context();
        parentContext.setCurrentActivity(context.getCurrentActivity());
        T contextFoldersResult = null;
        for (final Entity folder : Sequence.fromIterable(context.getContextFolders())) {
          if (contextFoldersResult == null) {
            contextFoldersResult = filterContextIssueFolder(folder, parentContext, me);
          } else {
            contextFoldersResult = union(contextFoldersResult, filterContextIssueFolder(folder, parentContext, me));
          }
        }
        return intersect(filterSearchRequest(searchRequest, context, me), contextFoldersResult);
      } else {
        return filterSearchRequest(searchRequest, context, me);
      }
    }
  }

  /**
   * May return null, which union and intersect treat as "no result" rather than as an empty set.
   */
  @Nullable
  protected abstract T filterContextIssueFolder(@NotNull Entity folder, IContext parentContext, Entity me);

  @NotNull
  private T filterSearchRequest(ASTNode searchRequest, IContext context, Entity me) {
    // Only the first body child is used; a missing body reaches filterOrExpression as null and
    // yields empty().
    return filterOrExpression((ASTNode) Sequence.fromIterable(ASTNode.getChildren(searchRequest, "body")).first(), context, me);
  }

  @NotNull
  private T filterOrExpression(ASTNode orExpression, IContext context, Entity me) {
    if (orExpression == null) {
      return empty();
    }

    // The head result seeds the accumulator, and each orTail operand is ORed on in order.
    T result = filterAndExpression((ASTNode) Sequence.fromIterable(ASTNode.getChildren(orExpression, "orHead")).first(), context, me);
    for (ASTNode orOperand : Sequence.fromIterable(ASTNode.getChildren(orExpression, "orTail"))) {
      T issues = filterAndExpression(orOperand, context, me);
      result = union(result, issues);
    }
    return result;
  }

  @NotNull
  private T filterAndExpression(ASTNode andExpression, IContext context, Entity me) {
    // Mirrors filterOrExpression, but combines andTail operands by intersection.
    T result = filterAndOperand((ASTNode) Sequence.fromIterable(ASTNode.getChildren(andExpression, "andHead")).first(), context, me);
    for (ASTNode andOperand : Sequence.fromIterable(ASTNode.getChildren(andExpression, "andTail"))) {
      T issues = filterAndOperand(andOperand, context, me);
      result = intersect(result, issues);
    }
    return result;
  }

  @NotNull
  private T filterAndOperand(ASTNode operand, IContext context, Entity me) {
    // An operand is either a term or a bracketed orExpression, which recurses back up the grammar.
    ASTNode term = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(operand, "term")).first();
    T result;
    if (term != null) {
      result = filterRequestTerm(term, context, me);
    } else {
      result = filterOrExpression((ASTNode) Sequence.fromIterable(ASTNode.getChildren(operand, "orExpression")).first(), context, me);
    }
    return result;
  }

  @NotNull
  private T filterRequestTerm(ASTNode term, IContext context, Entity me) {
    // The maps are replaced rather than cleared, so each term starts with no entries. The false
    // argument keeps insertion order, not access order.
    pos = MapSequence.fromMap(new LinkedHashMap<String, T>(16, (float) 0.75, false));
    neg = MapSequence.fromMap(new LinkedHashMap<String, T>(16, (float) 0.75, false));
    this.context = context;
    this.me = me;
    // Items are processed by kind in a fixed order: positive alone values, negative alone values,
    // issue ids, has-clauses, then categorized values. The category items are all complete before
    // merge is called.
    for (ASTNode termItem : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {

      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "positiveAlone")).isNotEmpty();
      }

    })) {
      appendAloneValueIssues((SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(termItem, "positiveAlone"), "value")).first(), true);
    }
    for (ASTNode termItem : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {

      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "negativeAlone")).isNotEmpty();
      }

    })) {
      appendAloneValueIssues((SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(termItem, "negativeAlone"), "value")).first(), false);
    }
    for (ASTNode issueId : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {

      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "issue")).isNotEmpty();
      }

    })) {
      // Issue-id items always go to the positive map; see appendAloneIssueIds.
      appendAloneIssueIds((SearchRequestParser.IssueASTNode) Sequence.fromIterable(ASTNode.getChildren(issueId, "issue")).first());
    }
    for (ASTNode hasNode : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {

      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "categorized"), "hasEnd")).isNotEmpty();
      }

    })) {
      // A has-clause lists one head field followed by any number of tail fields, and each one is
      // appended separately.
      Iterable<PredefinedParser.HasFieldASTNode> hasFields = Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(hasNode, "categorized"), "hasEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(hasNode, "categorized"), "hasEnd"), "tail")));
      for (PredefinedParser.HasFieldASTNode hasField : hasFields) {
        appendHasFieldIssues(hasField);
      }
    }
    for (ASTNode fieldNode : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {

      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "categorized"), "valueEnd")).isNotEmpty();
      }

    })) {
      Iterable<CategoryParser.CategoryValueASTNode> values = Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(fieldNode, "categorized"), "valueEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(fieldNode, "categorized"), "valueEnd"), "tail")));
      // Single values (with no rightValue under rangeEnd) are handled before ranges within the
      // same categorized item.
      for (CategoryParser.CategoryValueASTNode node : Sequence.fromIterable(values).where(new IWhereFilter<CategoryParser.CategoryValueASTNode>() {

        public boolean accept(CategoryParser.CategoryValueASTNode it) {
          return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "rangeEnd"), "rightValue")).isEmpty();
        }

      })) {
        appendCategorizedValueIssues(node);
      }
      for (CategoryParser.CategoryValueASTNode node : Sequence.fromIterable(values).where(new IWhereFilter<CategoryParser.CategoryValueASTNode>() {

        public boolean accept(CategoryParser.CategoryValueASTNode it) {
          return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "rangeEnd"), "rightValue")).isNotEmpty();
        }

      })) {
        appendCategorizedRangeIssues(node);
      }
    }
    // merge combines the pos and neg maps into the term's base result, so all map-filling steps
    // must run before this call.
    T result = merge();
    for (ASTNode textSearchNode : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {

      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "quotedText")).isNotEmpty() || Sequence.fromIterable(ASTNode.getChildren(it, "negativeText")).isNotEmpty();
      }

    })) {
      // Each quoted or negative text item is ANDed on as a separate filterText call, and
      // TextSearchAnalyzer decides its polarity.
      result = and(result, filterText(TextSearchAnalyzer.isPositiveText(textSearchNode), TextSearchAnalyzer.getQuery(textSearchNode)));
    }
    // Plain text items are joined with single spaces into one positive query; for example, items
    // foo and bar become the query "foo bar".
    StringBuilder builder = new StringBuilder();
    for (ASTNode textSearchNode : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {

      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "text")).isNotEmpty();
      }

    })) {
      if (builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(TextSearchAnalyzer.getQuery(textSearchNode));
    }
    if (builder.length() > 0) {
      result = and(result, filterText(true, builder.toString()));
    }
    return result;
  }

  /**
   * Unions the results of every alternative value, and collects the ids that each value's alone
   * field reports. The single combined result is then appended under every collected id, so a
   * value that matches under ids A and B puts the same union under both keys.
   */
  private void appendAloneValueIssues(SearchRequestParser.AloneValueASTNode aloneValue, boolean pos) {
    T issues = null;
    int filterValuesCount = 0;
    Set<String> ids = SetSequence.fromSet(new LinkedHashSet<String>());
    for (IFieldValue value : Sequence.fromIterable(aloneValue.filterValues)) {
      filterValuesCount++;
      // The running count is checked on each iteration, so the limit trips partway through rather
      // than up front. With the default 200, the 200th value throws, because
      // assertMaxHandledValues increments before comparing.
      assertMaxHandledValues(filterValuesCount, ASTNode.getParent(aloneValue));
      IField field = value.getAloneField();
      // The quoted flag is set only for the getValue call and reset right after, so it does not
      // leak into later lookups.
      pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(aloneValue, "value")).first());
      T fieldIssues = getValue(field, value, pos);
      popQuotedValueState();
      issues = union(issues, fieldIssues);
      SetSequence.fromSet(ids).addSequence(Sequence.fromIterable(field.getIdsForFieldValue(value, context)));
    }
    for (String id : SetSequence.fromSet(ids)) {
      append(get(pos), id, issues);
    }
  }

  /**
   * Unions the results of all values listed for one field and stores the union under that field's
   * unique id. When the field is null, the results are computed but dropped.
   */
  private void appendCategorizedValueIssues(CategoryParser.CategoryValueASTNode valueNode) {
    T issues = null;
    IField field = ((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(valueNode, "leftValue")).first()).field;
    List<IFieldValue> fieldValues = ((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(valueNode, "leftValue")).first()).fieldValues;
    // The total value count is checked once before any lookup. The grandparent node is what gets
    // rendered into the error message.
    assertMaxHandledValues(ListSequence.fromList(fieldValues).count(), ASTNode.getParent(ASTNode.getParent(valueNode)));
    for (IFieldValue value : ListSequence.fromList(fieldValues)) {
      pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(valueNode, "leftValue"), "value")).first());
      issues = union(issues, getValue(field, value, valueNode.pos));
      popQuotedValueState();
    }
    if (field != null) {
      append(get(valueNode.pos), field.getUniqueId(), issues);
    }
  }

  /**
   * Unlike the other helpers, this one does not guard against a null field before calling
   * getUniqueId.
   */
  private void appendHasFieldIssues(PredefinedParser.HasFieldASTNode hasField) {
    IField field = hasField.field;
    T issues = hasField(field, hasField.pos);
    append(get(hasField.pos), field.getUniqueId(), issues);
  }

  /**
   * When both ends name the same field (or both are null), the subclass evaluates the range, and
   * the callback throws once its reported count exceeds the limit. Unlike assertMaxHandledValues,
   * this callback does not increment first. If the fields differ, or the range evaluates to null,
   * each end is instead treated as a plain value list and appended under its own field id.
   */
  private void appendCategorizedRangeIssues(CategoryParser.CategoryValueASTNode rangeNode) {
    CategoryParser.CategoryFieldASTNode left = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(rangeNode, "leftValue")).first();
    CategoryParser.CategoryFieldASTNode right = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(rangeNode, "rangeEnd"), "rightValue")).first();
    boolean rangeMatchsNothing = true;
    List<IFieldValue> leftValues = left.fieldValues;
    List<IFieldValue> rightValues = right.fieldValues;
    if (equalsNullSafe(left.field, right.field)) {
      IField field = left.field;
      T issues = getRangeValue(field, leftValues, rightValues, rangeNode.pos, new _FunctionTypes._void_P1_E0<Integer>() {
        public void invoke(Integer values) {
          if (values > SearchRequestExecutor.MAX_VALUES_HANDLED) {
            SearchRequestExecutor.throwMaxHandledValuesViolation(ASTNode.getParent(ASTNode.getParent(rangeNode)));
          }
        }
      });
      if (field != null) {
        append(get(rangeNode.pos), field.getUniqueId(), issues);
      }
      // A null range result sends control into the fallback below, even when both fields matched.
      rangeMatchsNothing = issues == null;
    }
    if (rangeMatchsNothing) {
      // The combined count of both ends is checked before either end is expanded.
      assertMaxHandledValues(ListSequence.fromList(leftValues).count() + ListSequence.fromList(rightValues).count(), ASTNode.getParent(ASTNode.getParent(rangeNode)));
      T issues = null;
      for (IFieldValue value : ListSequence.fromList(leftValues)) {
        pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(left, "value")).first());
        issues = union(issues, getValue(left.field, value, rangeNode.pos));
        popQuotedValueState();
      }
      if (left.field != null) {
        append(get(rangeNode.pos), left.field.getUniqueId(), issues);
      }
      // The accumulator is reset so the right end's results are not merged with the left end's
      // under the right field's key.
      issues = null;
      for (IFieldValue value : ListSequence.fromList(rightValues)) {
        pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(right, "value")).first());
        issues = union(issues, getValue(right.field, value, rangeNode.pos));
        popQuotedValueState();
      }
      if (right.field != null) {
        append(get(rangeNode.pos), right.field.getUniqueId(), issues);
      }
    }
  }

  /**
   * Matches by the issue value through the predefined issue field, ORed with a quoted full-text
   * search for the literal identifier. The result always lands in the positive map under that
   * field's id.
   */
  private void appendAloneIssueIds(SearchRequestParser.IssueASTNode node) {
    IField field = (IField) ServiceLocator.getBean("predefinedFieldIssue");
    T nodeIssues = getValue(field, node.issueValue, true);
    nodeIssues = or(nodeIssues, filterText(true, '"' + ((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(node, "value")).first()).identifier + '"'));
    append(pos, field.getUniqueId(), nodeIssues);
  }

  /**
   * A null value adds nothing. Otherwise the value either becomes the key's first entry or is ORed
   * onto the existing entry.
   */
  private void append(Map<String, T> map, String field, T appendedValue) {
    if (appendedValue != null) {
      T currentValue = MapSequence.fromMap(map).get(field);
      if (currentValue == null) {
        currentValue = appendedValue;
      } else {
        currentValue = or(currentValue, appendedValue);
      }
      MapSequence.fromMap(map).put(field, currentValue);
    }
  }

  /**
   * Null means "nothing yet": union(null, x) is x, union(x, null) is x, and only two non-null
   * values reach or(). This keeps the NotNull contract of or.
   */
  protected T union(T left, T right) {
    T result = left;
    if (right != null) {
      result = (left == null ? right : or(left, right));
    }
    return result;
  }

  /**
   * Same null handling as union, but with and(); intersect(x, null) returns x, so null never
   * empties a result.
   */
  private T intersect(T left, T right) {
    T result = left;
    if (right != null) {
      result = (left == null ? right : and(left, right));
    }
    return result;
  }

  /**
   * Maps the polarity flag to the matching per-term map.
   */
  private Map<String, T> get(boolean pos) {
    return (pos ? this.pos : neg);
  }

  /**
   * True when ErrorAnalyzer reports at least one parse error anywhere under the node.
   */
  private final boolean hasErrors(ASTNode node) {
    return Sequence.fromIterable(ErrorAnalyzer.getParseErrors(node)).isNotEmpty();
  }

  private void pushQuotedValueState(ValueParser.ValueASTNode value) {
    context.setQuotedValue(Sequence.fromIterable(ASTNode.getChildren(value, "quotedValue")).isNotEmpty());
  }

  private void popQuotedValueState() {
    context.setQuotedValue(false);
  }

  protected abstract T hasField(IField field, boolean pos);

  protected abstract T getValue(IField field, IFieldValue value, boolean pos);

  protected abstract T getRangeValue(IField field, List<IFieldValue> leftValues, List<IFieldValue> rightValues, boolean pos, _FunctionTypes._void_P1_E0<? super Integer> maxValuesCheck);

  @NotNull
  protected abstract T filterText(boolean positive, String query);

  protected abstract T and(@NotNull T left, @NotNull T right);

  protected abstract T or(@NotNull T left, @NotNull T right);

  @NotNull
  protected abstract T empty();

  @NotNull
  protected abstract T merge();

  /**
   * The increment applies to the local copy only, so the check is count + 1 > MAX_VALUES_HANDLED.
   * For example, with a limit of 200, a count of 199 passes and a count of 200 throws.
   */
  public static void assertMaxHandledValues(int handledValues, ASTNode node) {
    if ((++handledValues) > MAX_VALUES_HANDLED) {
      throwMaxHandledValuesViolation(node);
    }
  }

  /**
   * Renders the offending node back to text and places it in a localized message, which
   * HeavyRequestException carries.
   */
  public static void throwMaxHandledValuesViolation(ASTNode node) throws HeavyRequestException {
    StringBuilder builder = new StringBuilder("");
    RenderingUtil.printItem(node, builder);
    throw new HeavyRequestException(new LocalizationObject("SearchRequestExecutor.Search_request_was_not_processed_because_its_part_{0}_might_cause_significant_system_slow-down_please_refine_the_query", new Object[]{builder.toString()}));
  }

  /**
   * Two nulls count as equal; a null paired with a non-null never does.
   */
  private static boolean equalsNullSafe(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
