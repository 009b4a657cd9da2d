/*
 * Attaches the workflows meant for automatic attachment to a project.
 */
package jetbrains.youtrack.api.workflow;

import jetbrains.exodus.entitystore.Entity;

public interface WorkflowProvider {
  void attachAutoAttachedWorkflows(Entity project);
}
