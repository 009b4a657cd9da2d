package jetbrains.youtrack.event.persistent;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The events of imported data. Events are kept in memory only (nothing reads stored events), so
 * an import stores none; what is left to do when an import run ends is to tell of the issue links
 * it made, which the event issue listener kept while it ignored the importing thread.
 */
public class ImportedPersistentEventImpl {
  private ImportedPersistentEventImpl() {
  }

  /**
   * Passes the events of the links the current import made; runs in the import's session, before
   * the thread leaves the listener's ignore list.
   */
  public static void instantiateLinkEvents() {
    ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).instantiateLinkEvents();
  }
}
