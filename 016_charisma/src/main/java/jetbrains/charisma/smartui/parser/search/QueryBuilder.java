/*
 * Fluent builder for query text: each append method returns a QueryBuilder so calls can be
 * chained, and toQuery produces the final string. Conditions come as positive and negative pairs
 * for has-clauses, lone values and named field values, plus appenders for users, projects, tags,
 * folders and issue links.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

public interface QueryBuilder {
  QueryBuilder appendBy(Entity user);

  QueryBuilder appendVoter(Entity user);

  QueryBuilder appendProject(Entity project);

  QueryBuilder appendTag(Entity tag);

  QueryBuilder appendIssueFolder(Entity folder);

  QueryBuilder appendPositiveHas(IField field);

  QueryBuilder appendNegativeHas(IField field);

  QueryBuilder appendPositiveHas(String fieldName);

  QueryBuilder appendNegativeHas(String fieldName);

  QueryBuilder appendLinks(Entity issue);

  QueryBuilder appendPositiveAloneValue(String value);

  QueryBuilder appendNegativeAloneValue(String value);

  QueryBuilder append(IField field, String value);

  QueryBuilder appendPositive(String fieldName, String value);

  QueryBuilder appendNegative(String fieldName, String value);

  String toQuery();
}
