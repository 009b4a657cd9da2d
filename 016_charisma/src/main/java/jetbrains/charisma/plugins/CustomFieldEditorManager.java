/*
 * Holds pluggable custom field editors and tree-key extenders, both injected through setters. It
 * picks the editor for a project custom field by asking each editor whether it is compatible with
 * the field's project and prototype.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

public class CustomFieldEditorManager {
  private List<CustomFieldEditor> myEditors;
  private List<FieldTreeKeyExtender> myTreeKeyExtenders;

  public CustomFieldEditorManager() {
  }

  /**
   * The project is read once, outside the filter, and reused for every editor tested.
   */
  public CustomFieldEditor get(final Entity pcf) {
    final Entity project = AssociationSemantics.getToOne(pcf, "project");
    // Returns the first compatible editor in list order, so earlier editors in the injected list
    // take precedence.
    return (CustomFieldEditor) ListSequence.fromList(this.getEditors()).findFirst(new IWhereFilter<CustomFieldEditor>() {
      @Override
      public boolean accept(CustomFieldEditor it) {
        return it.isCompatible(project, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getPrototype(pcf));
      }
    });
  }

  public boolean isOverriden(final Entity project, final Entity prototype) {
    // A prototype counts as overridden in a project when any registered editor claims it. This
    // uses the same compatibility test as get.
    return ListSequence.fromList(this.getEditors()).any(new IWhereFilter<CustomFieldEditor>() {
      @Override
      public boolean accept(CustomFieldEditor it) {
        return it.isCompatible(project, prototype);
      }
    });
  }

  public Iterable<String> getAdditionalTreeKeys(final IField field) {
    // Each extender's keys for the field are flattened into one sequence, in extender order.
    return ListSequence.fromList(getTreeKeyExtenders()).translate(new ITranslator2<FieldTreeKeyExtender, String>() {
      @Override
      public Iterable<String> translate(FieldTreeKeyExtender it) {
        return it.getAdditionalTreeKeys(field);
      }
    });
  }

  /**
   * Null until setEditors is called, which get and isOverriden both need first.
   */
  public List<CustomFieldEditor> getEditors() {
    return myEditors;
  }

  public void setEditors(List<CustomFieldEditor> value) {
    myEditors = value;
  }

  public List<FieldTreeKeyExtender> getTreeKeyExtenders() {
    return myTreeKeyExtenders;
  }

  public void setTreeKeyExtenders(List<FieldTreeKeyExtender> value) {
    myTreeKeyExtenders = value;
  }
}
