// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import java.util.Map;

import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * A source of beans that {@link ServiceLocator} answers from once it is initialised with it.
 * Beans live either in the global Spring context or in a local scope (one per web domain).
 */
public interface IServiceLocator {
  /**
   * Creates the Spring context behind this locator. Called by {@link ServiceLocator#init}.
   */
  void init();

  /**
   * Closes the Spring context behind this locator.
   */
  void close();

  /**
   * Closes the current local scope and drops its beans.
   */
  void closeLocal();

  /**
   * Whether this locator stands in for a real one (for example in tests).
   */
  boolean isFake();

  boolean beanDefined(String id);

  /**
   * The bean with this name; throws when there is none.
   */
  Object getBean(String id);

  /**
   * The bean with this name, or null when there is none.
   */
  Object getOptionalBean(String id);

  /**
   * Beans of the given type in the global context, by bean name.
   */
  Map<String, Object> getBeansOfType(Class<?> type);

  /**
   * Beans of the given type in the current local scope, by bean name.
   */
  Map<String, Object> getLocalBeansOfType(Class<?> type);

  /**
   * Makes the given object the bean of this name, in place of the one the context defines.
   */
  void setTestBean(String id, Object testBeanImplementation);

  /**
   * Resolves configuration property names (system properties, environment and the context's
   * property placeholders) to their values.
   */
  PlaceholderResolver getResolver();

  /**
   * Loads resources by location pattern, as the Spring context does.
   */
  ResourcePatternResolver getResourceLoader();
}
