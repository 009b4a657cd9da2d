/*
 * After the service locator has initialised, registers the listener that protects the guest user
 * for "User" events with the legacy events multiplexer.
 */
package jetbrains.charisma.service;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class UserChangesListenerServiceLocatorListener extends ServiceLocatorAdapter {
  @Override
  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("User", new PredefindedUserChangesListener());
  }
}
