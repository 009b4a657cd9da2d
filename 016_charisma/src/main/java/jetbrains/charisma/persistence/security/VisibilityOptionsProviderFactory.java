package jetbrains.charisma.persistence.security;

/**
 * The "visibilityOptionsProviderFactory" bean: makes the provider of the groups (and users) an
 * issue, comment or attachment can be restricted to.
 */
public interface VisibilityOptionsProviderFactory {
  VisibilityOptionsProvider getProvider();
}
