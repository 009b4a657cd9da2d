// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.runtime.listeners;

import jetbrains.exodus.database.IEntityListener;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

/**
 * The "eventsMultiplexerProxy" bean: adds and removes entity listeners by entity type at the
 * events multiplexer of the store.
 */
public class EventsMultiplexerProxy {
  public void addListener(String entityType, IEntityListener<?> listener) {
    EventsMultiplexerLegacy.getInstance().addListener(entityType, listener);
  }

  public void removeListener(String entityType, IEntityListener<?> listener) {
    EventsMultiplexerLegacy.removeListenerSafe(entityType, listener);
  }
}
