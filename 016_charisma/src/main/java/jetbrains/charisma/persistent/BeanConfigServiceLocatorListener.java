/*
 * When the service locator finishes initialising, registers a listener that receives
 * "DatabaseBackupConfig" change events.
 */
package jetbrains.charisma.persistent;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class BeanConfigServiceLocatorListener extends ServiceLocatorAdapter {

  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("DatabaseBackupConfig", new DatabaseBackupConfigChangesListener());
  }
}
