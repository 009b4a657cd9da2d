package jetbrains.charisma.service;

import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;

/**
 * The "sprintFieldMarshaller" bean: the sprint field of an issue in the old REST API.
 */
public class SprintFieldMarshallerImpl implements SprintFieldMarshaller {
  /**
   * No sprint model (agile boards) is in this build, so no issue is on a sprint: null, nothing to add.
   */
  public IssueField marshall(Entity issue) {
    return null;
  }
}
