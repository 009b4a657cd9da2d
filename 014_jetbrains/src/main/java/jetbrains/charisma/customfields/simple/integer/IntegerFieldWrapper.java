/*
 * Typed wrapper for an integer custom field that converts between Integer values and text, using
 * the base class's empty-element text to stand for null in both directions.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class IntegerFieldWrapper extends SimpleCustomFieldWrapper<Integer> {

  public IntegerFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  @Override
  public Integer getValue() {
    return (Integer) getFieldValue();
  }

  @Override
  public void setValue(Integer value) {
    setFieldValue(value);
  }

  public String getStringValue() {
    return getValue() != null ? String.valueOf(getValue()) : getEmptyElementText();
  }

  public void setStringValue(String value) {
    // Text equal to the empty-element text clears the field. Other text goes to Integer.valueOf,
    // which throws NumberFormatException on input such as "12a".
    if (equalsOrBothNull(value, getEmptyElementText())) {
      setValue(null);
    } else {
      setValue(Integer.valueOf(value));
    }
  }

  /**
   * Null-tolerant equality, where two nulls count as equal.
   */
  private static boolean equalsOrBothNull(Object obj1, Object obj2) {
    if (obj1 != null) {
      return obj1.equals(obj2);
    } else {
      return obj1 == obj2;
    }
  }
}
