/*
 * Creates new QueryBuilder instances for callers that build query text.
 */
package jetbrains.charisma.smartui.parser.search;

public interface QueryBuilderProvider {
  QueryBuilder createBuilder();
}
