package jetbrains.charisma.persistent;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

/**
 * Runs the jobs of the events multiplexer of one store (named by its key) one after another on a
 * thread of its own, with the local beans of the web application that made it.
 */
public class EventsMultiplexerJobProcessor extends BeanContainerAwareSingleThreadDelegatingJobProcessor {
  public EventsMultiplexerJobProcessor(String key) {
    super("EventsMultiplexerJobProcessor " + key);
  }
}
