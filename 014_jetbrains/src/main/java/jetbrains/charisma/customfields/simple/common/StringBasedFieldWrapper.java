/*
 * Abstract base for simple field wrappers whose value can be set from a string, which each
 * subclass does in setValueString.
 */
package jetbrains.charisma.customfields.simple.common;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public abstract class StringBasedFieldWrapper<T> extends SimpleCustomFieldWrapper<T> {

  public StringBasedFieldWrapper(IssueContainer issueContainer, Entity field, CustomFieldType type) {
    super(issueContainer, field, type);
  }

  public abstract void setValueString(String valueString);
}
