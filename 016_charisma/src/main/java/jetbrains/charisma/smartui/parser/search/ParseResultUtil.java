/*
 * Operations on parse results that sort issues, collect searched values and rewrite queries. The
 * sort methods take either explicit SortProperty lists or a parse result, and the string methods
 * return new query text built from a parse result plus changed sort properties, checked filter
 * values or a locale. CheckedOptions finds its implementation as the "parseResultUtil" bean.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTrees;

import org.jetbrains.annotations.Nullable;

public interface ParseResultUtil {
  boolean hasExplicitSort(IParseResult parseResult, @Nullable Entity project, boolean force);

  boolean canBeSortedByRelevance(IParseResult parseResult, @Nullable Entity project);

  boolean canBeSortedByRelevance(Entity project, IParseResult parseResult, @Nullable Entity parameter);

  Iterable<SortProperty> getSortProperties(IParseResult parseResult, @Nullable Entity project);

  Iterable<SortProperty> getSortProperties(IParseResult parseResult, @Nullable Entity project, boolean forceList);

  void collectSearchedValues(IParseResult parseResult, IField field, Set<IFieldValue> values);

  Iterable<Entity> sort(Iterable<Entity> issues, Iterable<SortProperty> sortProperties, IContext context);

  Iterable<Entity> sort(Iterable<Entity> issues, IParseResult parseResult, IContext context);

  String setSortProperties(IParseResult parseResult, Iterable<FieldSort> sortProperties, IPrefixTrees prefixTrees);

  /**
   * CheckedOptions passes its field-to-values map here, and that map is null before the first
   * check or after reset.
   */
  String conjugate(IParseResult parseResult, Map<IField, Set<IFieldValue>> checkedParams);

  String print(IParseResult parseResult, Locale locale);
}
