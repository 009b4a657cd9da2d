package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The "eventImporter" bean: tells the event listeners of what an import added, as the event issue
 * listener does of the changes it sees, with the imported author and time.
 */
public class EventImporterImpl implements EventImporter {
  public void importAddEvent(Entity issue, Entity target, Entity author, long timestamp) {
    IssueEvent event = new IssueEvent(issue, target, author, timestamp, EventMarker.getCurrentMarker(), null);
    ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).notifyEvent(event);
  }
}
