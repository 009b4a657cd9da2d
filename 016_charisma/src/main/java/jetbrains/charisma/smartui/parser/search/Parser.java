/*
 * Entry point for the query language: parse builds an IParseResult from query text for a set of
 * projects and a context. suggest offers completions for a span given by from and length, and only
 * it accepts null projects. getStyleRanges returns highlighting ranges for the same query.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.Nullable;

public interface Parser {

  /**
   * String constants named as keyword, field, string and error classes.
   */
  static final String KEYWORD_CLASS = "keyword";
  static final String FIELD_CLASS = "field";
  static final String STRING_CLASS = "string";
  static final String ERROR_CLASS = "error";

  IParseResult parse(Iterable<Entity> projects, String query, IContext context);

  Iterable<SuggestItem> suggest(@Nullable Iterable<Entity> projects, String query, IContext context, int from, int length);

  Iterable<StyleRange> getStyleRanges(Iterable<Entity> projects, String query, IContext context);
}
