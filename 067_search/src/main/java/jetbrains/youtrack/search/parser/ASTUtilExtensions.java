package jetbrains.youtrack.search.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.watchFolder.ISavedQueryFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;

/**
 * Reading and building the search request tree made by SearchRequestParser: SEARCH_REQUEST
 * "body" OR_EXPRESSION, its "orHead"/"orTail" AND_EXPRESSIONs, their "andHead"/"andTail"
 * AND_OPERANDs, each a "term" TERM or a parenthesized "orExpression"; a TERM holds its TERM_ITEMs
 * as "item", each wrapping one typed node.
 */
public class ASTUtilExtensions {
  private ASTUtilExtensions() {
  }

  /**
   * The values of a categorized item, the head value first, then the tail ones.
   */
  public static Iterable<CategoryParser.CategoryValueASTNode> getCategoryValues(ASTNode categorized) {
    List<CategoryParser.CategoryValueASTNode> result = new ArrayList<CategoryParser.CategoryValueASTNode>();
    for (ASTNode valueEnd : ASTNode.<ASTNode>getChildren(categorized, "valueEnd")) {
      for (CategoryParser.CategoryValueASTNode value : ASTNode.<CategoryParser.CategoryValueASTNode>getChildren(valueEnd, "head")) {
        result.add(value);
      }
      for (CategoryParser.CategoryValueASTNode value : ASTNode.<CategoryParser.CategoryValueASTNode>getChildren(valueEnd, "tail")) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * The only term of a request that has neither alternatives nor conjunctions (parentheses around
   * it are looked through); null otherwise.
   */
  public static ASTNode findSingleTerm(ASTNode searchRequest) {
    if (searchRequest == null) {
      return null;
    }
    return findSingleTermOfOr(Sequence.fromIterable(ASTNode.<ASTNode>getChildren(searchRequest, "body")).first());
  }

  private static ASTNode findSingleTermOfOr(ASTNode orExpression) {
    if (orExpression == null || Sequence.fromIterable(ASTNode.<ASTNode>getChildren(orExpression, "orTail")).isNotEmpty()) {
      return null;
    }
    ASTNode andExpression = Sequence.fromIterable(ASTNode.<ASTNode>getChildren(orExpression, "orHead")).first();
    if (andExpression == null || Sequence.fromIterable(ASTNode.<ASTNode>getChildren(andExpression, "andTail")).isNotEmpty()) {
      return null;
    }
    ASTNode operand = Sequence.fromIterable(ASTNode.<ASTNode>getChildren(andExpression, "andHead")).first();
    if (operand == null) {
      return null;
    }
    ASTNode term = Sequence.fromIterable(ASTNode.<ASTNode>getChildren(operand, "term")).first();
    return (term != null ? term : findSingleTermOfOr(Sequence.fromIterable(ASTNode.<ASTNode>getChildren(operand, "orExpression")).first()));
  }

  /**
   * Every term item of the tree, in text order.
   */
  public static Iterable<ASTNode> getTermItems(ASTNode node) {
    return node.descendants(SearchRequestParser.TERM_ITEM);
  }

  /**
   * True when some part of the request has an alternative ("or").
   */
  public static boolean hasOrExpression(ASTNode node) {
    if (node == null) {
      return false;
    }
    for (ASTNode orExpression : node.descendants(SearchRequestParser.OR_EXPRESSION)) {
      if (Sequence.fromIterable(ASTNode.<ASTNode>getChildren(orExpression, "orTail")).isNotEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when some part of the request has an explicit conjunction ("and").
   */
  public static boolean hasAndExpression(ASTNode node) {
    if (node == null) {
      return false;
    }
    for (ASTNode andExpression : node.descendants(SearchRequestParser.AND_EXPRESSION)) {
      if (Sequence.fromIterable(ASTNode.<ASTNode>getChildren(andExpression, "andTail")).isNotEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The saved searches the request refers to, each once.
   */
  public static Iterable<Entity> getSavedQueries(ASTNode node) {
    Set<Entity> result = new LinkedHashSet<Entity>();
    if (node != null) {
      for (ValueParser.ValueASTNode value : node.descendants(ValueParser.VALUE)) {
        if (value.treeValues == null) {
          continue;
        }
        for (Object treeValue : value.treeValues) {
          if (treeValue instanceof ISavedQueryFieldValue) {
            result.add(((ISavedQueryFieldValue) treeValue).getSavedQuery());
          }
        }
      }
    }
    return result;
  }

  /**
   * Adds the item "alias: v1, v2, -n1" to the term: the positive values, then the excluded ones.
   */
  public static void addCategorized(ASTNode term, String fieldAlias, Collection<String> positiveValues, Collection<String> negativeValues) {
    ASTNode categorized = addItem(term, "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
    SearchRequestParser.CategoryHeadASTNode head = categorized.addChild("head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD));
    head.fieldAlias = fieldAlias;
    head.type = CategoryType.SEARCH;
    ASTNode valueEnd = categorized.addChild("valueEnd", new ASTNode(CategoryParser.NAMED_ATTRIBUTE_END));
    for (String value : positiveValues) {
      addCategoryValue(valueEnd, value, true);
    }
    for (String value : negativeValues) {
      addCategoryValue(valueEnd, value, false);
    }
  }

  private static void addCategoryValue(ASTNode valueEnd, String identifier, boolean pos) {
    CategoryParser.CategoryValueASTNode categoryValue = valueEnd.addChild(firstOrTail(valueEnd), new CategoryParser.CategoryValueASTNode(CategoryParser.CATEGORY_VALUE));
    categoryValue.pos = pos;
    CategoryParser.CategoryFieldASTNode leftValue = categoryValue.addChild("leftValue", new CategoryParser.CategoryFieldASTNode(CategoryParser.CATEGORY_FIELD));
    addValue(leftValue, identifier);
  }

  /**
   * Adds the item "has: f1, -f2" to the term, named with the first alias of the has field.
   */
  public static void addHasFields(ASTNode term, Collection<String> hasFields, Collection<String> negativeHasFields) {
    ASTNode categorized = addItem(term, "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
    SearchRequestParser.CategoryHeadASTNode head = categorized.addChild("head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD));
    head.fieldAlias = ((FieldAlias) Sequence.fromIterable(((IField) ServiceLocator.getBean("predefinedFieldHas")).getAliases()).first()).getAlias();
    head.type = CategoryType.HAS;
    ASTNode hasEnd = categorized.addChild("hasEnd", new ASTNode(PredefinedParser.HAS_END));
    for (String field : hasFields) {
      addHasField(hasEnd, field, true);
    }
    for (String field : negativeHasFields) {
      addHasField(hasEnd, field, false);
    }
  }

  private static void addHasField(ASTNode hasEnd, String identifier, boolean pos) {
    PredefinedParser.HasFieldASTNode hasField = hasEnd.addChild(firstOrTail(hasEnd), new PredefinedParser.HasFieldASTNode(PredefinedParser.HAS_FIELD));
    hasField.pos = pos;
    addValue(hasField, identifier);
  }

  /**
   * Adds the item "#value" to the term.
   */
  public static void addPositiveAlone(ASTNode term, String value) {
    addAloneValue(addItem(term, "positiveAlone", new ASTNode(SearchRequestParser.POSITIVE_ALONE_VALUE)), value);
  }

  /**
   * Adds the item "-value" to the term.
   */
  public static void addNegativeAlone(ASTNode term, String value) {
    addAloneValue(addItem(term, "negativeAlone", new ASTNode(SearchRequestParser.NEGATIVE_ALONE_VALUE)), value);
  }

  private static void addAloneValue(ASTNode item, String identifier) {
    SearchRequestParser.AloneValueASTNode aloneValue = item.addChild("value", new SearchRequestParser.AloneValueASTNode(SearchRequestParser.ALONE_VALUE));
    addValue(aloneValue, identifier);
  }

  /**
   * A request made of this one term.
   */
  public static ASTNode toSingleTermSearchRequest(ASTNode term) {
    ASTNode searchRequest = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
    ASTNode orExpression = searchRequest.addChild("body", new ASTNode(SearchRequestParser.OR_EXPRESSION));
    ASTNode andExpression = orExpression.addChild("orHead", new ASTNode(SearchRequestParser.AND_EXPRESSION));
    ASTNode operand = andExpression.addChild("andHead", new ASTNode(SearchRequestParser.AND_OPERAND));
    operand.addChild("term", term);
    return searchRequest;
  }

  private static <T extends ASTNode> T addItem(ASTNode term, String role, T node) {
    ASTNode item = term.addChild("item", new ASTNode(SearchRequestParser.TERM_ITEM));
    return item.addChild(role, node);
  }

  private static ValueParser.ValueASTNode addValue(ASTNode parent, String identifier) {
    ValueParser.ValueASTNode value = parent.addChild("value", new ValueParser.ValueASTNode(ValueParser.VALUE));
    value.identifier = identifier;
    value.badIdentifier = false;
    return value;
  }

  private static String firstOrTail(ASTNode list) {
    return (Sequence.fromIterable(ASTNode.<ASTNode>getChildren(list, "head")).isEmpty() ? "head" : "tail");
  }
}
