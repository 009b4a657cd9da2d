package jetbrains.youtrack.api.workflow.configuration;

import jetbrains.exodus.entitystore.Entity;

/**
 * Called for a changed issue before the workflow rules run on it.
 */
public interface BeforeWorkflowListener {
  void onBeforeWorkflowExecuted(Entity issue);
}
