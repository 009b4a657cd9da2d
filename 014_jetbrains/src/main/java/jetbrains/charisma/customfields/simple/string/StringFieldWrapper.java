/*
 * Wrapper for a string custom field. Writes trim the text, pass it through the project field's
 * string conversion and then store it. Reads fall back to the field's nullValueText when the
 * stored value is null or empty.
 */
package jetbrains.charisma.customfields.simple.string;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StringFieldWrapper extends SimpleCustomFieldWrapper<String> {

  public StringFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  @Override
  public String getValue() {
    String value = (String) getFieldValue();
    // An empty stored string is treated like null, so a field holding "" reads as nullValueText,
    // or as null when that property is unset.
    return value != null && value.length() > 0 ? value : (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
  }

  @Override
  public void setValue(String value) {
    // Trimming comes before conversion, so "  abc " is converted as "abc"; null passes through
    // unchanged.
    value = trimNullable(value);
    value = (String) ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "SimpleProjectCustomField")).createValueFromString(value, field);
    setFieldValue(value);
  }

  public static String trimNullable(String s) {
    return s == null ? null : s.trim();
  }

}
