package jetbrains.charisma.event;

import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.youtrack.api.events.Event;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The "eventNotifier" bean: passes each issue event to the registered listeners (e.g. open issue
 * pages, which then offer to refresh).
 */
public class EventNotifier {
  protected static Log log = LogFactory.getLog(EventNotifier.class);

  private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

  public void registerEventListenr(EventListener listener) {
    listeners.addIfAbsent(listener);
  }

  public void unregisterEventListener(EventListener listener) {
    listeners.remove(listener);
  }

  /**
   * Passes the event to every listener; one failing listener does not keep it from the others.
   */
  public void notifyListeners(Event event) {
    for (EventListener listener : listeners) {
      try {
        listener.onEvent(event);
      } catch (RuntimeException e) {
        if (log.isErrorEnabled()) {
          log.error("Event listener failed on " + event, e);
        }
      }
    }
  }
}
