/*
 * Decides whether a query names exactly one issue and, if so, returns that issue entity; any other
 * query gives null. The query is parsed with the "parser" bean, and it must consist of one term in
 * which exactly one item has a non-space child. That item is accepted in three forms: a positive,
 * non-range, single-valued categorized item of type SEARCH on the predefinedFieldIssue field; a
 * positive alone value with one filter value; or an issue item. The chosen field value must be a
 * BaseIssueIdFieldValue, whose getFieldValue gives the result.
 */
package jetbrains.youtrack.search.parser;

import jetbrains.charisma.persistent.BaseIssueIdFieldValue;
import jetbrains.charisma.service.SingleIssueAnalyzer;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

public class SingleIssueAnalyzerImpl implements SingleIssueAnalyzer {
  public SingleIssueAnalyzerImpl() {
  }

  public Entity getSingleRequestedIssue(Context context, String query) {
    ParserImpl parser = ((ParserImpl) (Parser) ServiceLocator.getBean("parser"));
    ParseResult parseResult = parser.parse(null, query, context);
    ASTNode term = ASTUtilExtensions.findSingleTerm(parseResult.getAST());
    // findSingleTerm returning null means there is no single term to inspect, so the query is
    // rejected.
    if (term == null || Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        // An item counts only if its number of SPACE children differs from its total child count,
        // i.e. it has at least one non-space child.
        return Sequence.fromIterable(it.children(new ASTType[]{PunctuationParser.SPACE})).count() != Sequence.fromIterable(it.children(new ASTType[0])).count();
      }
    }).count() != 1) {
      return null;
    }
    ASTNode termItem = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(term, "item")).first();
    IFieldValue filterField;
    if (Sequence.fromIterable(ASTNode.getChildren(termItem, "categorized")).isNotEmpty()) {
      ASTNode categorized = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(termItem, "categorized")).first();
      if (((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "head")).first()).type != CategoryType.SEARCH) {
        return null;
      }
      // A tail under valueEnd means several comma-separated values, which can't name one issue.
      if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "tail")).isNotEmpty()) {
        return null;
      }
      CategoryParser.CategoryValueASTNode catValue = (CategoryParser.CategoryValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "head")).first();
      // Negated values and ranges are rejected.
      if (!(catValue.pos) || Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(catValue, "rangeEnd"), "rightValue")).isNotEmpty()) {
        return null;
      }
      CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(catValue, "leftValue")).first();
      IField field = categoryField.field;
      if (!(((IField) ServiceLocator.getBean("predefinedFieldIssue")).equals(field))) {
        return null;
      }
      // More than one resolved value is ambiguous; an empty list is left to the instanceof check
      // below.
      if (ListSequence.fromList(categoryField.fieldValues).count() > 1) {
        return null;
      }
      filterField = ListSequence.fromList(categoryField.fieldValues).first();
    } else if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(termItem, "positiveAlone"), "value")).isNotEmpty()) {
      SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(termItem, "positiveAlone"), "value")).first();
      if (Sequence.fromIterable(aloneValue.filterValues).count() > 1) {
        return null;
      }
      filterField = (IFieldValue) Sequence.fromIterable(aloneValue.filterValues).first();
    } else if (Sequence.fromIterable(ASTNode.getChildren(termItem, "issue")).isNotEmpty()) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) Sequence.fromIterable(ASTNode.getChildren(termItem, "issue")).first();
      filterField = issue.issueValue;
    } else {
      return null;
    }
    // Also rejects a null value, since instanceof is false for null.
    if (!(filterField instanceof BaseIssueIdFieldValue)) {
      return null;
    }
    return (((BaseIssueIdFieldValue) filterField)).getFieldValue();
  }
}
