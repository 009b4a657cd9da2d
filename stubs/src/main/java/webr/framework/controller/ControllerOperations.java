// Stand-in for the webr web framework's controller operations, written from the project's callers.
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.runtime.response.ResponseAction;

/**
 * Reads what the current request carries: event parameters and the values of a page's inputs,
 * converted to the type asked for.
 */
public class ControllerOperations {
  private ControllerOperations() {
  }

  /**
   * The request parameter converted to the type (primitive types give their wrapper); null when
   * absent or empty.
   */
  public static <T> T getEventParameter(String name, Class<T> type) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return null;
    }
    return convert(request.getParameter(name), type);
  }

  /**
   * The value the page sent for the input with this element id (see Widget.getWidgetId): sent
   * under the id, or under the input name the id was made from.
   */
  public static <T> T getLabeledInputValue(String widgetId, Class<T> type) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return null;
    }
    String value = request.getParameter(widgetId);
    if (value == null) {
      String inputName = ParameterUtil.getParameterNameOfId(widgetId);
      if (inputName != null) {
        value = request.getParameter(inputName);
      }
    }
    return convert(value, type);
  }

  /**
   * Answers with a redirect (302) to the URL.
   */
  public static ResponseAction getRedirectResponseAction(final String url) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        response.sendRedirect(url);
      }
    };
  }

  @SuppressWarnings("unchecked")
  private static <T> T convert(String value, Class<T> type) {
    if (value == null) {
      return null;
    }
    return (T) BaseApplication.getCentralManager().getTypeConvertManager().fromString(value, type.getName());
  }
}
