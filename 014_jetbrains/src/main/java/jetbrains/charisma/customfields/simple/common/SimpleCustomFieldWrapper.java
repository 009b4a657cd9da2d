/*
 * Base wrapper for simple custom field values held by an IssueContainer. It chooses the text shown
 * when the field has no value.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.DraftIssueContaier;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public abstract class SimpleCustomFieldWrapper<V> extends CustomFieldWrapper<Entity, V> {

  protected SimpleCustomFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  @NotNull
  public String getEmptyElementText() {
    // A draft container whose field has canBeEmpty false shows getSetValueMessage; every other
    // case shows the field's nullValueText.
    return ((Object) issueContainer instanceof DraftIssueContaier) && !(Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null) ?
            getSetValueMessage() : (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
  }
}
