package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.ComplexCustomFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Single-valued counterpart of MultiGroupFieldWrapper: the value is one group, chosen from all
 * user groups, and is stored as given.
 */
public class SingleGroupFieldWrapper extends ComplexCustomFieldWrapper<Entity, Entity> {

  public SingleGroupFieldWrapper(IssueContainer issue, Entity field, CustomFieldType fieldType) {
    super(issue, field, fieldType);
  }

  public Iterable<Entity> getPossibleValues() {
    return QueryOperations.queryGetAll("UserGroup");
  }
}
