/*
 * Converts workflow names between old and new forms, short and full.
 */
package jetbrains.youtrack.api.workflow;

public interface WorkflowNamesConverter {
  String getOldName(String normalizedNewName);

  String getFullOldName(String fullNewName);

  String getFullNewName(String newName);

  String getNewName(String fullNewName);
}
