/*
 * Contract that turns an issue entity into an IssueField.
 */
package jetbrains.charisma.service;

import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;

public interface SprintFieldMarshaller {
  IssueField marshall(Entity issue);
}
