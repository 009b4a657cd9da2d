package jetbrains.youtrack.api.workflow.configuration;

import jetbrains.exodus.entitystore.Entity;

/**
 * Called for a changed issue after the workflow rules have run on it.
 */
public interface AfterWorkflowListener {
  void onAfterWorkflowExecuted(Entity issue);
}
