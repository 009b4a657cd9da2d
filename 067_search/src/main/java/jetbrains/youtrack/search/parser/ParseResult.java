/*
 * Holds a search query string and its AST, which must be set through setAST after construction,
 * and runs the query in several ways. Issue search and positive-project extraction use
 * IssuesSearchRequestExecutor, and single-issue matching uses MatchesSearchRequestExecutor. Error
 * checks combine syntax analysis with an executor from the "heavySearchRequestExecutorFactory"
 * bean. A HeavyRequestException during evaluation becomes an empty issue set or a false match
 * instead of being thrown. The other queries delegate to static analyzers over the AST.
 */
package jetbrains.youtrack.search.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.parser.search.HeavyRequestException;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParseResult implements IParseResult {
  private String inputQuery;
  /**
   * Null until setAST is called, and every evaluation or analysis method reads it.
   */
  private ASTNode ast;

  public ParseResult(String inputQuery) {
    this.inputQuery = inputQuery;
  }

  public String getInputQuery() {
    return inputQuery;
  }

  public Iterable<Entity> getIssues(@NotNull IContext context, @NotNull Entity me) {
    return getIssues(new IssuesSearchRequestExecutor(), context, me);
  }

  public Tuples._2<Iterable<Entity>, Set<EntityId>> getIssuesAndPositiveProjects(@NotNull IContext context, @NotNull Entity me) {
    IssuesSearchRequestExecutor executor = new IssuesSearchRequestExecutor();
    Iterable<Entity> issues = getIssues(executor, context, me);
    // The same executor must run the filter and supply the projects, because it only records
    // positive projects while merging.
    Tuples._2<Iterable<Entity>, Set<EntityId>> result = MultiTuple.<Iterable<Entity>, Set<EntityId>>from(issues, extractPositiveProjectsWithContext(executor, context));
    return result;
  }

  /**
   * Merges query projects with context projects and copies only when both are non-empty, so
   * neither source set is changed; for example {P1} and {P2} give a new {P1, P2}, and an empty
   * executor set returns the context's set itself.
   */
  private Set<EntityId> extractPositiveProjectsWithContext(IssuesSearchRequestExecutor executor, IContext context) {
    Set<EntityId> result = executor.getPositiveProjectIds();
    if (context != null) {
      Set<EntityId> contextIds = context.getPositiveProjectIds();
      if (result.isEmpty()) {
        result = contextIds;
      } else if (!contextIds.isEmpty()) {
        result = new HashSet<EntityId>(result);
        result.addAll(contextIds);
      }
    }
    return result;
  }

  private Iterable<Entity> getIssues(@NotNull IssuesSearchRequestExecutor executor, @NotNull IContext context, @NotNull Entity me) {
    Iterable<Entity> issues;
    try {
      issues = executor.filter(getAST(), context, me);
    } catch (HeavyRequestException e) {
      // Requests that are too heavy give an empty issue set rather than an error.
      issues = QueryOperations.empty("Issue");
    }
    return issues;
  }

  @Override
  public boolean matchesIssue(Entity issue, IContext context, Entity me) {
    boolean result;
    try {
      result = new MatchesSearchRequestExecutor(issue).filter(getAST(), context, me);
    } catch (HeavyRequestException e) {
      // A heavy request counts as not matching.
      result = false;
    }
    return result;
  }

  @Override
  public Iterable<String> getTextSearch(@Nullable IField field) {
    return TextSearchAnalyzer.getTextSearch(ast, field);
  }

  @Override
  public Iterable<Entity> getLooksLikeSearch(@NotNull IField field) {
    return TextSearchAnalyzer.getLooksLikeSearch(ast, field);
  }

  /**
   * Semantic checks run only when there are no syntax errors; for example a syntactically valid
   * query whose executor reports two messages returns those two as errors.
   */
  public Iterable<ParseErrorImpl> getParseErrors(IContext context, Entity me) {
    Iterable<ParseErrorImpl> parseErrors = getSyntaxErrors();
    if (Sequence.fromIterable(parseErrors).isEmpty()) {
      // Each string the executor reports becomes one ParseErrorImpl, in the same order.
      SearchRequestExecutor<List<String>> executor = ((HeavySearchRequestExecutorFactory) ServiceLocator.getBean("heavySearchRequestExecutorFactory")).createExecutor();
      List<String> result = executor.filter(getAST(), context, me);
      if (!result.isEmpty()) {
        List<ParseErrorImpl> errors = new ArrayList<ParseErrorImpl>();
        for (String e : result) {
          errors.add(new ParseErrorImpl(e));
        }
        return errors;
      }
    }
    return parseErrors;
  }

  public Iterable<ParseErrorImpl> getSyntaxErrors() {
    return ErrorAnalyzer.getParseErrors(ast);
  }

  public boolean isComplexRequest() {
    return ComplexityAnalyzer.isComplexRequest(ast);
  }

  @Override
  public boolean hasOrExpression() {
    return ASTUtilExtensions.hasOrExpression(ast);
  }

  public boolean hasAndExpression() {
    return ASTUtilExtensions.hasAndExpression(ast);
  }

  @Override
  public Iterable<Entity> getSavedQueries() {
    return ASTUtilExtensions.getSavedQueries(ast);
  }

  public ASTNode getAST() {
    return ast;
  }

  public void setAST(ASTNode searchRequestAST) {
    this.ast = searchRequestAST;
  }
}
