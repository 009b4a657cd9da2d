/*
 * Typed wrapper that exposes a date custom field of an issue as a Long, reading and writing it
 * through the base class's raw field value accessors.
 */
package jetbrains.charisma.customfields.simple.date;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class DateFieldWrapper extends SimpleCustomFieldWrapper<Long> {
  public DateFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  /**
   * Formats any given Long, not only this field's current value, with the value renderer supplied
   * by the base class.
   */
  public String getValuePresentaion(Long date) {
    return getValueRenderer().getPresentation(date);
  }

  @Override
  public Long getValue() {
    return (Long)getFieldValue();
  }

  @Override
  public void setValue(Long value) {
    setFieldValue(value);
  }
}
