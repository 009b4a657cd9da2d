/*
 * Once the service locator has initialized, registers the listeners for CustomFieldDefaults and
 * ProjectCustomField events.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class BundleListenersServiceLocatorListener extends ServiceLocatorAdapter {

  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("CustomFieldDefaults", new CustomFieldDefaultsListener());
    EventsMultiplexerLegacy.getInstance().addListener("ProjectCustomField", new ProjectFieldsListener());
  }
}
