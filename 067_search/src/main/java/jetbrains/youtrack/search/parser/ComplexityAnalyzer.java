package jetbrains.youtrack.search.parser;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

/**
 * Tells a request written in the query language from plain text: it is complex when it has
 * alternatives or conjunctions, or an item other than words and quoted phrases (a field and its
 * values, "#value", "-value", an issue id).
 */
public class ComplexityAnalyzer {
  private ComplexityAnalyzer() {
  }

  public static boolean isComplexRequest(ASTNode node) {
    if (node == null) {
      return false;
    }
    if (ASTUtilExtensions.hasOrExpression(node) || ASTUtilExtensions.hasAndExpression(node)) {
      return true;
    }
    for (ASTNode termItem : ASTUtilExtensions.getTermItems(node)) {
      ASTNode item = Sequence.fromIterable(termItem.<ASTNode>children()).first();
      if (item != null && !(item.hasType(TextParser.TEXT) || item.hasType(TextParser.QUOTED_TEXT) || item.hasType(TextParser.NEGATIVE_TEXT) || item.hasType(PunctuationParser.SPACE))) {
        return true;
      }
    }
    return false;
  }
}
