// Stand-in for the webr web framework's HTML components, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Helpers of the HTML components: the attributes that tie an element to its component, and the
 * arguments and source element of the event being handled.
 */
public class HtmlComponentUtil {
  /**
   * Request parameter with the element id the event came from.
   */
  public static final String SOURCE_PARAMETER = "__source";
  /**
   * Prefix of the request parameters with the arguments of the event, by position.
   */
  public static final String ARGUMENT_PARAMETER_PREFIX = "__arg";

  private HtmlComponentUtil() {
  }

  /**
   * Writes the attributes that tie the element to its component: the component's reference path
   * and the window of the page.
   */
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
    TemplateComponent component = builderContext.getCurrentTemplateComponent();
    if (component == null) {
      return;
    }
    builderContext.append(" tc=\"");
    builderContext.append(HtmlStringUtil.html(component.getRefPath()));
    builderContext.append("\"");
    String windowId = component.getPageWindowId();
    if (windowId != null) {
      builderContext.append(" wnd=\"");
      builderContext.append(HtmlStringUtil.html(windowId));
      builderContext.append("\"");
    }
  }

  /**
   * The argument of the event at the position, converted to the type.
   */
  public static <T> T getParameter(int index, Class<T> type) {
    return ControllerOperations.getEventParameter(ARGUMENT_PARAMETER_PREFIX + index, type);
  }

  public static EventSource getSource() {
    HttpServletRequest request = BaseApplication.getRequest();
    return new EventSource(request == null ? null : request.getParameter(SOURCE_PARAMETER));
  }
}
