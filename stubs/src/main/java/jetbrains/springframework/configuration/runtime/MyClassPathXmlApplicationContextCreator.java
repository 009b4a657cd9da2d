// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Makes the Spring context a locator is built on. The context may be returned either refreshed or
 * not yet refreshed; the locator refreshes it when it is not active yet.
 */
public interface MyClassPathXmlApplicationContextCreator {
  ConfigurableApplicationContext createContext();
}
