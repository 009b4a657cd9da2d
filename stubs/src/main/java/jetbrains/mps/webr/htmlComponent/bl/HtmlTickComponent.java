// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * A ticker of a page: once started, the page sends the "tick" event of the widget every period.
 */
public class HtmlTickComponent {
  private HtmlTickComponent() {
  }

  public static JsCommandResponse start(String widgetId, int periodMillis) {
    return new JsCommandResponse("webr.startTicker(\"" + JsStringUtil.stringLiteral(widgetId) + "\", " + periodMillis + ");");
  }
}
