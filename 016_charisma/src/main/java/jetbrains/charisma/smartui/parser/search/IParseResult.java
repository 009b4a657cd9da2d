/*
 * Result of parsing a search query, able to report its source text, its errors and its expression
 * shape. It can also run the query against issues in the scope of a given context and project,
 * test a single issue, and expose the text search terms and looks-like entities attached to a
 * field. CheckedOptions and the ParseResultUtil methods take this type as their input.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Set;

import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IParseResult {
  String getInputQuery();

  @NotNull
  Iterable<Entity> getIssues(@NotNull IContext context, @NotNull Entity project);

  /**
   * Returns the matching issues paired with a set of project ids.
   */
  Tuples._2<Iterable<Entity>, Set<EntityId>> getIssuesAndPositiveProjects(@NotNull IContext context, @NotNull Entity project);

  boolean matchesIssue(@NotNull Entity issue, @NotNull IContext context, @NotNull Entity project);

  /**
   * The field may be null, unlike the looks-like search below, which needs one.
   */
  @NotNull
  Iterable<String> getTextSearch(@Nullable IField field);

  @NotNull
  Iterable<Entity> getLooksLikeSearch(@NotNull IField field);

  Iterable<? extends ParseError> getParseErrors(IContext context, Entity project);

  Iterable<? extends ParseError> getSyntaxErrors();

  boolean isComplexRequest();

  boolean hasOrExpression();

  boolean hasAndExpression();

  Iterable<Entity> getSavedQueries();
}
