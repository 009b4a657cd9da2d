/*
 * Wraps a multi-value user-group custom field on an issue container and offers every user group as
 * a possible value. setValue stores null for an empty selection, and otherwise writes only when
 * the new selection differs from the current one.
 */
package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.ComplexCustomFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MultiGroupFieldWrapper extends ComplexCustomFieldWrapper<Entity, Iterable<Entity>> {

  public MultiGroupFieldWrapper(IssueContainer issue, Entity field, CustomFieldType fieldType) {
    super(issue, field, fieldType);
  }

  public Iterable<Entity> getPossibleValues() {
    return QueryOperations.queryGetAll("UserGroup");
  }

  public Iterable<Entity> getValue() {
    return ((Iterable<Entity>) getFieldValue());
  }

  public void setValue(Iterable<Entity> newValue) {
    if (QueryOperations.isEmpty(newValue)) {
      // An empty selection is stored as null rather than as an empty collection.
      setFieldValue(null);
    } else {
      Iterable<Entity> oldValue = ((Iterable<Entity>) getFieldValue());
      // The value is rewritten if some old group is missing from the new selection or the sizes
      // differ. Old {A, B} and new {A, C} leaves B behind, so it is written. Old {A, B} and new
      // {B, A} passes both checks, so nothing is written.
      if (!QueryOperations.isEmpty(QueryOperations.exclude(oldValue, newValue))
          || QueryOperations.getSize(newValue) != QueryOperations.getSize(oldValue)) {
        setFieldValue(newValue);
      }
    }
  }

}
