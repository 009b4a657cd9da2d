// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Scripts of a combo box of a page.
 */
public class HtmlComboBoxComponent {
  private HtmlComboBoxComponent() {
  }

  /**
   * Marks the combo box as wrong, with the message as its hint.
   */
  public static JsCommandResponse highlight(String widgetId, String message) {
    return new JsCommandResponse("webr.highlight(\"" + JsStringUtil.stringLiteral(widgetId) + "\", \"" + JsStringUtil.stringLiteral(message) + "\");");
  }
}
