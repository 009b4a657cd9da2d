// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * A named element of a component: its element id and the names of its events.
 */
public class Widget {
  private final TemplateComponent component;
  private final String name;

  public Widget(TemplateComponent component, String name) {
    this.component = component;
    this.name = name;
  }

  public TemplateComponent getComponent() {
    return component;
  }

  public String getName() {
    return name;
  }

  /**
   * The id the template writes on the element (see TBuilderContext.checkId).
   */
  public String getWidgetId() {
    return ParameterUtil.getParameterString("id", component.getFullLabeledInputName(name));
  }

  public static String getWidgetId(Widget widget) {
    return widget.getWidgetId();
  }

  /**
   * The event path the page sends when this event happens on the element, e.g.
   * "I.tb.printIssue:click".
   */
  public String getEventName(String event) {
    return component.getRefPath(name) + ":" + event;
  }

  /**
   * Queues the script for the page of the component; nothing happens when there is no component.
   */
  public static void addCommandResponseSafe(Widget widget, JsCommandResponse commandResponse) {
    if (widget != null) {
      addCommandResponseSafe(widget.getComponent(), commandResponse);
    }
  }

  public static void addCommandResponseSafe(TemplateComponent component, JsCommandResponse commandResponse) {
    if (component != null && commandResponse != null) {
      component.addCommandResponse(commandResponse);
    }
  }
}
