package jetbrains.youtrack.search.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * Narrows a search request by checked values: the request (in parentheses) and, for every field
 * with values checked, "field: v1, v2". A field with no value checked is not restricted.
 */
public class ConjunctUtil {
  private ConjunctUtil() {
  }

  /**
   * A new tree; the given one is not changed.
   */
  public static ASTNode conjugate(ASTNode searchRequest, Map<IField, Set<IFieldValue>> values) {
    ASTNode term = new ASTNode(SearchRequestParser.TERM);
    for (Map.Entry<IField, Set<IFieldValue>> entry : values.entrySet()) {
      if (entry.getValue() == null || entry.getValue().isEmpty()) {
        continue;
      }
      List<String> names = new ArrayList<String>();
      for (IFieldValue value : entry.getValue()) {
        names.add(value.getName());
      }
      ASTUtilExtensions.addCategorized(term, filterAlias(entry.getKey()), names, Collections.<String>emptyList());
    }
    ASTNode body = (searchRequest == null ? null : Sequence.fromIterable(ASTNode.<ASTNode>getChildren(searchRequest, "body")).first());
    if (Sequence.fromIterable(ASTNode.<ASTNode>getChildren(term, "item")).isEmpty()) {
      return searchRequest;
    }
    if (body == null || Sequence.fromIterable(ASTUtilExtensions.getTermItems(body)).isEmpty()) {
      return ASTUtilExtensions.toSingleTermSearchRequest(term);
    }
    ASTNode result = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
    ASTNode orExpression = result.addChild("body", new ASTNode(SearchRequestParser.OR_EXPRESSION));
    ASTNode andExpression = orExpression.addChild("orHead", new ASTNode(SearchRequestParser.AND_EXPRESSION));
    andExpression.addChild("andHead", new ASTNode(SearchRequestParser.AND_OPERAND)).addChild("orExpression", body.copy());
    andExpression.addChild("andTail", new ASTNode(SearchRequestParser.AND_OPERAND)).addChild("term", term);
    return result;
  }

  /**
   * The first alias the field is filtered by, else its first alias.
   */
  private static String filterAlias(IField field) {
    FieldAlias first = null;
    for (FieldAlias alias : Sequence.fromIterable(field.getAliases())) {
      if (alias.isFilter()) {
        return alias.getAlias();
      }
      if (first == null) {
        first = alias;
      }
    }
    return (first == null ? field.getPresentation() : first.getAlias());
  }
}
