// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import org.springframework.core.env.PropertyResolver;

/**
 * Gives the value of a configuration property by its placeholder name, e.g. "database.location",
 * as the Spring context resolves "${database.location}": from system properties, the environment
 * and the property files of the context's placeholder configurer. Placeholders inside the value
 * are resolved too.
 */
public class PlaceholderResolver {
  private final PropertyResolver properties;

  public PlaceholderResolver(PropertyResolver properties) {
    this.properties = properties;
  }

  /**
   * The value of the named property, or null when it is not defined.
   */
  public String parseStringValue(String placeholderName) {
    return properties.getProperty(placeholderName);
  }
}
