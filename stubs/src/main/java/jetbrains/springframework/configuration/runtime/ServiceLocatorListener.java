// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import java.util.List;

/**
 * A bean that is told when the beans it may use are ready: {@link ServiceLocator#fireLocalAfterInit()}
 * calls {@link #onAfterInit()} once on every listener bean, after the listeners named by
 * {@link #getDependeeNames()}.
 */
public interface ServiceLocatorListener {
  /**
   * Bean names of the listeners that must be notified before this one.
   */
  List<String> getDependeeNames();

  void onAfterInit();
}
