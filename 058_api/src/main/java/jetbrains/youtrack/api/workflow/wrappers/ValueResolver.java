package jetbrains.youtrack.api.workflow.wrappers;

/**
 * Resolves the values workflow scripts read and write (ValueResolverFactory.getValueResolver).
 */
public interface ValueResolver {
}
