package jetbrains.youtrack.api.workflow.wrappers;

/**
 * A collection of entities as workflow scripts see it (e.g. the links added to a property).
 */
public interface WorkflowSequence {
}
