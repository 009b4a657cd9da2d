package jetbrains.youtrack.search.parser;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The errors of a parsed search request: a request that could not be read to its end, then the
 * errors the rules put on its values (unknown or missing values, sort fields, has fields), in text
 * order.
 */
public class ErrorAnalyzer {
  private ErrorAnalyzer() {
  }

  public static Iterable<ParseErrorImpl> getParseErrors(ASTNode node) {
    List<ParseErrorImpl> errors = new ArrayList<ParseErrorImpl>();
    if (node == null) {
      return errors;
    }
    if (!node.accepted) {
      errors.add(new ParseErrorImpl(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ErrorAnalyzer.Query_can_t_be_parsed", new Object[0])));
    }
    for (ASTNode descendant : node.<ASTNode>descendants()) {
      ParseErrorImpl error = errorOf(descendant);
      if (error != null) {
        errors.add(error);
      }
    }
    return errors;
  }

  private static ParseErrorImpl errorOf(ASTNode node) {
    if (node instanceof SearchRequestParser.AloneValueASTNode) {
      return ((SearchRequestParser.AloneValueASTNode) node).error;
    } else if (node instanceof CategoryParser.CategoryFieldASTNode) {
      return ((CategoryParser.CategoryFieldASTNode) node).error;
    } else if (node instanceof PredefinedParser.SortPairASTNode) {
      return ((PredefinedParser.SortPairASTNode) node).error;
    } else if (node instanceof PredefinedParser.HasFieldASTNode) {
      return ((PredefinedParser.HasFieldASTNode) node).error;
    }
    return null;
  }
}
