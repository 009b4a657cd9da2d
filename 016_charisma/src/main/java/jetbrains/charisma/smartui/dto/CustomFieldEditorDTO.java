package jetbrains.charisma.smartui.dto;

import jetbrains.exodus.entitystore.Entity;

/**
 * The editor of a project field, as the issue pages keep it per request: the editor template's
 * name and the data it edits (the project field).
 */
public class CustomFieldEditorDTO {
  public final String name;
  public final Object data;

  public CustomFieldEditorDTO(String name, Entity projectCustomField) {
    this.name = name;
    this.data = projectCustomField;
  }
}
