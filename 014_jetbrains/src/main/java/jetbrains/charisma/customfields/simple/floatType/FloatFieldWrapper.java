/*
 * Typed wrapper that exposes a float custom field as a Float and adds string conversion on top of
 * the base class's raw get and set. Reading text formats the value through the shared
 * floatFieldType bean. Writing text parses it through the project field's persistent class and
 * then stores it via setValue.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FloatFieldWrapper extends SimpleCustomFieldWrapper<Float> {

  public FloatFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  @Override
  public Float getValue() {
    return (Float) getFieldValue();
  }

  @Override
  public void setValue(Float value) {
    setFieldValue(value);
  }

  public String getStringValue() {
    return ((CustomFieldType) ServiceLocator.getBean("floatFieldType")).createStringFromValue(getValue());
  }

  public void setStringValue(String value) {
    // Parsing is delegated to the SimpleProjectCustomField instance of the field entity, so that
    // class decides how empty or malformed text is handled; the result must be a Float, or the
    // cast throws.
    setValue((Float) ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "SimpleProjectCustomField")).createValueFromString(value, field));
  }
}
