/*
 * After the service locator initializes, registers two listeners for Project entity events: one
 * updating saved queries and one for project name changes.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class ProjectChangeListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("Project", new SavedQueriesProjectChangeListener());
    EventsMultiplexerLegacy.getInstance().addListener("Project", new ProjectNameChangeListener());
  }
}
