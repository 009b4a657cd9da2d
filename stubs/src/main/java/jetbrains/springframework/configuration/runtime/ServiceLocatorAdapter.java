// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import java.util.Collections;
import java.util.List;

/**
 * Base of listeners that depend on no other listener; subclasses supply {@link #onAfterInit()}.
 */
public abstract class ServiceLocatorAdapter implements ServiceLocatorListener {
  public List<String> getDependeeNames() {
    return Collections.emptyList();
  }
}
