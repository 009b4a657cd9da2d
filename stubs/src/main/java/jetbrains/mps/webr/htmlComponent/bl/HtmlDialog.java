// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Scripts of a dialog element of a page.
 */
public class HtmlDialog {
  private HtmlDialog() {
  }

  public static JsCommandResponse setVisible(String widgetId, boolean visible) {
    return new JsCommandResponse("webr.setVisible(\"" + JsStringUtil.stringLiteral(widgetId) + "\", " + visible + ");");
  }
}
