package jetbrains.youtrack.api.workflow.wrappers;

/**
 * Wraps the entity collections of reference properties for workflow scripts.
 */
public interface IterableWrapperFactory {
}
