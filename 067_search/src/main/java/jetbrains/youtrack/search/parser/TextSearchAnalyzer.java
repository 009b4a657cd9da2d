/*
 * Reads search terms back out of a parsed query tree. For each item that
 * ASTUtilExtensions.getTermItems yields, it inspects the item's first child and dispatches on its
 * AST type. Those types are quoted, negative or plain text from TextParser, or a categorized term
 * carrying CategoryParser field values. getTextSearch gathers text words and TextSearchValue
 * values, while getLooksLikeSearch gathers issue entities from BaseIssueIdFieldValue values.
 * getQuery and isPositiveText classify a single term. All methods are static, share no state and
 * build a fresh list per call.
 */
package jetbrains.youtrack.search.parser;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.BaseIssueIdFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.search.keyword.TextSearchValue;

public class TextSearchAnalyzer {
  public TextSearchAnalyzer() {
  }

  public static Iterable<String> getTextSearch(ASTNode node, final IField field) {
    // A null node yields an empty list rather than null.
    final List<String> queryWords = ListSequence.fromList(new ArrayList<String>());
    if (node != null) {
      Sequence.fromIterable(ASTUtilExtensions.getTermItems(node)).visitAll(new IVisitor<ASTNode>() {
        public void visit(ASTNode it) {
          TextSearchAnalyzer.addQueryWords(it, field, queryWords);
        }
      });
    }
    return queryWords;
  }

  /**
   * Only categorized terms contribute here; text terms of any form add nothing.
   */
  public static Iterable<Entity> getLooksLikeSearch(ASTNode node, final IField field) {
    final List<Entity> queryWords = ListSequence.fromList(new ArrayList<Entity>());
    if (node != null) {
      Sequence.fromIterable(ASTUtilExtensions.getTermItems(node)).visitAll(new IVisitor<ASTNode>() {
        public void visit(ASTNode it) {
          TextSearchAnalyzer.addLooksLike(it, field, queryWords);
        }
      });
    }
    return queryWords;
  }

  public static String getQuery(ASTNode node) {
    // Reads the node's first child, so the caller must pass the term wrapper rather than the text
    // node itself.
    return getQueryForText((ASTNode) Sequence.fromIterable(node.children(new ASTType[0])).first());
  }

  /**
   * Negative phrases are the only negative form; quoted and unquoted text count as positive, and
   * any other child type throws.
   */
  public static boolean isPositiveText(ASTNode node) {
    ASTNode calculatedNode = (ASTNode) Sequence.fromIterable(node.children(new ASTType[0])).first();

    if (calculatedNode.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) calculatedNode;
      return true;
    } else if (calculatedNode.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode negativeText = calculatedNode;
      return false;
    } else if (calculatedNode.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) calculatedNode;
      return true;
    } else {
      ASTNode any = calculatedNode;
      throw new UnsupportedOperationException("Can't say if node " + any + " is positive text");
    }
  }

  private static String getQueryForText(ASTNode node) {
    ASTNode calculatedNode = node;

    if (calculatedNode.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) calculatedNode;
      // Quotes are restored around the stored phrase, so a phrase parsed from '"foo bar"' comes
      // back as '"foo bar"'.
      return '"' + quotedText.queryWord + '"';
    } else if (calculatedNode.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode negativeText = calculatedNode;
      // A negative term yields its inner phrase with quotes but without the minus. getQuery alone
      // therefore returns the same string for '-"x"' and '"x"', and isPositiveText tells them
      // apart.
      return getQueryForText((ASTNode) Sequence.fromIterable(ASTNode.getChildren(negativeText, "quotedText")).first());
    } else if (calculatedNode.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) calculatedNode;
      return text.queryWord;
    } else {
      ASTNode any = calculatedNode;
      // Unrecognised node types give null here, whereas isPositiveText throws for them.
      return null;
    }
  }

  private static void addQueryWords(ASTNode node, IField field, List<String> queryWords) {
    // Dispatches on the term's first child; negative phrases match no branch and add no word.
    ASTNode calculatedNode = (ASTNode) Sequence.fromIterable(node.children(new ASTType[0])).first();

    if (calculatedNode.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode qt = (TextParser.QuotedTextASTNode) calculatedNode;
      ListSequence.fromList(queryWords).addElement('"' + qt.queryWord + '"');

    } else if (calculatedNode.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) calculatedNode;
      ListSequence.fromList(queryWords).addElement(text.queryWord);

    } else if (calculatedNode.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode categorized = calculatedNode;
      ASTNode valueEnd = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "valueEnd")).first();
      // Left values are collected from both the head and tail children of valueEnd, so values from
      // both parts are checked.
      Iterable<CategoryParser.CategoryFieldASTNode> allLeftValues = ASTNode.getChildren(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "head")).concat(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "tail"))), "leftValue");
      for (CategoryParser.CategoryFieldASTNode value : allLeftValues) {
        // A null field means no filter, so values of every field are taken.
        if (field != null && !(isSameField(field, value.field))) {
          continue;
        }
        for (IFieldValue fieldValue : ListSequence.fromList(value.fieldValues)) {
          // Only text-search values become words; other value kinds of a matching field are
          // skipped.
          if (fieldValue instanceof TextSearchValue) {
            TextSearchValue searchValue = (TextSearchValue) fieldValue;
            ListSequence.fromList(queryWords).addElement(searchValue.getFieldValue());
          }
        }
      }
    }
  }

  private static void addLooksLike(ASTNode node, IField field, List<Entity> queryWords) {
    ASTNode calculatedNode = (ASTNode) Sequence.fromIterable(node.children(new ASTType[0])).first();
    if (calculatedNode.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode categorized = calculatedNode;
      ASTNode valueEnd = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "valueEnd")).first();
      Iterable<CategoryParser.CategoryFieldASTNode> allLeftValues = ASTNode.getChildren(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "head")).concat(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "tail"))), "leftValue");
      for (CategoryParser.CategoryFieldASTNode value : allLeftValues) {
        // Unlike addQueryWords there is no null shortcut here: a null field matches only values
        // whose field is also null.
        if (isSameLooksLikeField(field, value.field)) {
          for (IFieldValue fieldValue : ListSequence.fromList(value.fieldValues)) {
            // Only issue-id values contribute, each adding the Entity that getFieldValue returns.
            if (fieldValue instanceof BaseIssueIdFieldValue) {
              BaseIssueIdFieldValue issueIdValue = (BaseIssueIdFieldValue) fieldValue;
              ListSequence.fromList(queryWords).addElement(issueIdValue.getFieldValue());
            }
          }
        }
      }
    }
  }

  /**
   * Null-tolerant equality: two nulls are equal, null never equals a non-null, and otherwise
   * equals decides.
   */
  private static boolean isSameField(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  /**
   * Applies the same rule as isSameField and is used only by addLooksLike.
   */
  private static boolean isSameLooksLikeField(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
