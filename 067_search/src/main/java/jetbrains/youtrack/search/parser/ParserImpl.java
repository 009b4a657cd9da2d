/*
 * Runs a search query through SearchRequestParser inside a read of the keyword prefix trees,
 * producing a parse result, caret-position suggestions or style ranges. Each of the three entry
 * points first sets the context folders and turns a null query into an empty string. It then
 * builds an AND of visibility predicates. Inside keyWordBundle.read, it switches the context
 * activity while parsing and puts the previous activity back before returning. setKeyWordBundle
 * must be called before any entry point, since the bundle is used without a null check.
 */
package jetbrains.youtrack.search.parser;

import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.search.parser.predicate.CanReadIssuePredicate;
import jetbrains.youtrack.search.parser.predicate.MatchContextPredicate;
import jetbrains.youtrack.search.parser.predicate.PrimaryCreatorPredicate;

import org.jetbrains.annotations.Nullable;

public class ParserImpl implements Parser {
  /**
   * Source of the prefix trees; each entry point reads them through read, passing a function that
   * receives the tree data and whose result the entry point casts back to its own type.
   */
  private IPrefixTrees keyWordBundle;

  public void setKeyWordBundle(IPrefixTrees keyWordBundle) {
    this.keyWordBundle = keyWordBundle;
  }

  public ParseResult parse(final Iterable<Entity> folders, String query, final IContext context) {
    // The query sits in a wrapper so the anonymous function below sees the value after the
    // null-to-empty replacement, which a final local could not be reassigned for.
    final Wrappers._T<String> queryHolder = new Wrappers._T<String>(query);
    context.setContextFolder(folders);
    if(queryHolder.value == null) {
      queryHolder.value = "";
    }
    // For parsing, a candidate must match the context, be readable and pass the primary-creator
    // predicate, all three at once.
    final IPredicate predicate = new AndPredicate(new IPredicate[]{new MatchContextPredicate(context), CanReadIssuePredicate.get(), PrimaryCreatorPredicate.get()});
    ParseResult node = (ParseResult) keyWordBundle.read(new _FunctionTypes._return_P1_E0<ParseResult, IPrefixTreesData>() {
      public ParseResult invoke(IPrefixTreesData data) {
        // The caller's activity is saved so it can be set again once parsing ends, leaving the
        // context as it was found.
        IContext.Activity oldActivity = context.getCurrentActivity();
        context.setCurrentActivity(IContext.Activity.PARSING_QUERY);
        ParseResult node = new ParseResult(queryHolder.value);
        SearchRequestParser parser = new SearchRequestParser(data, context, predicate, node);
        ASTNode astNode = parser.parse(queryHolder.value);
        node.setAST(astNode);
        context.setCurrentActivity(oldActivity);
        return node;
      }
    });
    return node;
  }

  public Iterable<SuggestItem> suggest(@Nullable final Iterable<Entity> folders, String query, final IContext context, final int caretPosition, final int limit) {
    final Wrappers._T<String> queryHolder = new Wrappers._T<String>(query);
    context.setContextFolder(folders);
    if(queryHolder.value == null) {
      queryHolder.value = "";
    }
    // Unlike parse and getStyleRanges, suggestions leave out PrimaryCreatorPredicate, so
    // candidates are filtered only by context match and readability.
    final IPredicate predicate = new AndPredicate(new IPredicate[]{new MatchContextPredicate(context), CanReadIssuePredicate.get()});
    return (Iterable<SuggestItem>) keyWordBundle.read(new _FunctionTypes._return_P1_E0<IListSequence<SuggestItem>, IPrefixTreesData>() {
      public IListSequence<SuggestItem> invoke(IPrefixTreesData data) {
        IContext.Activity oldActivity = context.getCurrentActivity();
        context.setCurrentActivity(IContext.Activity.SUGGESTING_QUERY);
        ParseResult node = new ParseResult(queryHolder.value);
        SearchRequestParser parser = new SearchRequestParser(data, context, predicate, node);
        ASTNode astNode = parser.parse(queryHolder.value);
        node.setAST(astNode);
        // Before suggesting, the parser is handed a fresh ParseResult for the same query rather
        // than the one that now holds the parsed AST.
        parser.reuse(new ParseResult(queryHolder.value));
        Iterable<SuggestItem> suggestItems = parser.suggest(astNode, queryHolder.value, caretPosition);
        context.setCurrentActivity(oldActivity);
        // Only the first limit suggestions are kept and copied into a list; with 30 candidates and
        // limit 10, the first 10 in the parser's order are returned.
        return Sequence.fromIterable(suggestItems).take(limit).toListSequence();
      }
    });
  }

  public Iterable<StyleRange> getStyleRanges(final Iterable<Entity> folders, String query, final IContext context) {
    final Wrappers._T<String> queryHolder = new Wrappers._T<String>(query);
    context.setContextFolder(folders);
    if(queryHolder.value == null) {
      queryHolder.value = "";
    }
    final IPredicate predicate = new AndPredicate(new IPredicate[]{new MatchContextPredicate(context), CanReadIssuePredicate.get(), PrimaryCreatorPredicate.get()});
    // Same parse as in parse, with the same three predicates, but the function returns the bare
    // AST instead of its ParseResult.
    ASTNode node = (ASTNode) keyWordBundle.read(new _FunctionTypes._return_P1_E0<ASTNode, IPrefixTreesData>() {
      public ASTNode invoke(IPrefixTreesData data) {
        IContext.Activity oldActivity = context.getCurrentActivity();
        context.setCurrentActivity(IContext.Activity.PARSING_QUERY);
        ParseResult node = new ParseResult(queryHolder.value);
        SearchRequestParser parser = new SearchRequestParser(data, context, predicate, node);
        ASTNode astNode = parser.parse(queryHolder.value);
        node.setAST(astNode);
        context.setCurrentActivity(oldActivity);
        return astNode;
      }
    });
    // Style ranges are taken from the AST after the read has finished, outside the prefix-tree
    // read.
    return node.getStyleRanges();
  }
}
