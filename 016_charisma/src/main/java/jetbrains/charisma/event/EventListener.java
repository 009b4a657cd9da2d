package jetbrains.charisma.event;

import jetbrains.youtrack.api.events.Event;

/**
 * Told of each issue event (see EventNotifier).
 */
public interface EventListener {
  void onEvent(Event event);
}
