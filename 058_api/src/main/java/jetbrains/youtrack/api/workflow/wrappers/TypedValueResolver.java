package jetbrains.youtrack.api.workflow.wrappers;

/**
 * A resolver of the values of one typed property, as workflow scripts see them.
 */
public interface TypedValueResolver {
}
