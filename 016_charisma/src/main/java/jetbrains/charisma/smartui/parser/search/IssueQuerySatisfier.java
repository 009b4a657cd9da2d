/*
 * Alters an issue so that it satisfies a query within projects.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

public interface IssueQuerySatisfier {
  void makeIssueSatisfyQuery(Entity issue, String query, Iterable<Entity> projects);
}
