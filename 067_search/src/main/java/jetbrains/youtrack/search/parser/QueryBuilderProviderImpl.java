/*
 * Returns a new QueryBuilderImpl on each createBuilder call, so builders never share accumulated
 * conditions.
 */
package jetbrains.youtrack.search.parser;

import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;

public class QueryBuilderProviderImpl implements QueryBuilderProvider {

  public QueryBuilder createBuilder() {
    return new QueryBuilderImpl();
  }
}
