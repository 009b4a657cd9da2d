// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EventsMultiplexer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The events multiplexer as the MPS-generated code reaches it: one instance per application,
 * found through getInstance(), the last one created.
 */
public class EventsMultiplexerLegacy extends EventsMultiplexer {
  private static volatile EventsMultiplexerLegacy instance;

  public EventsMultiplexerLegacy(@NotNull TransientEntityStore store) {
    this(store, null);
  }

  public EventsMultiplexerLegacy(@NotNull TransientEntityStore store, @Nullable JobProcessor asyncJobProcessor) {
    super(store, asyncJobProcessor);
    instance = this;
  }

  @NotNull
  public static EventsMultiplexerLegacy getInstance() {
    EventsMultiplexerLegacy result = instance;
    if (result == null) {
      throw new IllegalStateException("No events multiplexer was created");
    }
    return result;
  }

  @Override
  public void close() {
    super.close();
    if (instance == this) {
      instance = null;
    }
  }

  /** Removes the listener of the type if there is a multiplexer and the listener is registered. */
  public static void removeListenerSafe(@NotNull String entityType, @Nullable IEntityListener<?> listener) {
    EventsMultiplexerLegacy current = instance;
    if (current != null && listener != null) {
      current.removeListener(entityType, listener);
    }
  }

  /** Removes the listener of the entity if there is a multiplexer and the listener is registered. */
  public static void removeListenerSafe(@Nullable Entity entity, @Nullable IEntityListener<?> listener) {
    EventsMultiplexerLegacy current = instance;
    if (current != null && entity != null && listener != null) {
      current.removeListener(entity, listener);
    }
  }
}
