// Stand-in for the webr web framework's HTML components, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * The element an event of the page came from.
 */
public class EventSource {
  private final String widgetId;

  public EventSource(String widgetId) {
    this.widgetId = widgetId;
  }

  public String getWidgetId() {
    return widgetId;
  }
}
