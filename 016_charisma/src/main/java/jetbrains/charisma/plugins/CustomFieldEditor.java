package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * An editor a plugin supplies for the project fields it handles, instead of the editor of the
 * field's type (see CustomFieldEditorManager).
 */
public interface CustomFieldEditor {
  /**
   * Whether this editor handles the field of the prototype in the project.
   */
  boolean isCompatible(Entity project, Entity prototype);

  /**
   * The name of the template that edits the field.
   */
  String getEditorTemplateName();
}
