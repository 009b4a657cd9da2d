// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Runs code when the page sends the event of this name. Either the code is given as a closure
 * (with an optional check of whether the user may trigger it), or a subclass overrides
 * {@link #handle()}.
 */
public class TemplateEventHandler {
  private final String eventName;
  private final _FunctionTypes._void_P0_E0 handler;
  private final _FunctionTypes._return_P0_E0<Boolean> access;

  public TemplateEventHandler(String eventName) {
    this(eventName, null, null);
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 handler) {
    this(eventName, handler, null);
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 handler, _FunctionTypes._return_P0_E0<Boolean> access) {
    this.eventName = eventName;
    this.handler = handler;
    this.access = access;
  }

  public String getEventName() {
    return eventName;
  }

  /**
   * Whether the event may run; a handler without a check always may.
   */
  public boolean isAllowed() {
    if (access == null) {
      return true;
    }
    Boolean allowed = access.invoke();
    return allowed != null && allowed;
  }

  public void handle() {
    if (handler == null) {
      throw new IllegalStateException("No handler code for event [" + eventName + "]");
    }
    handler.invoke();
  }
}
