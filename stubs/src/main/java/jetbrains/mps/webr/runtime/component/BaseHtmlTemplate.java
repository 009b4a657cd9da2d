// Stand-in for the webr web framework's page scripts, written from the project's callers.
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * Scripts a component sends to its page: navigation and messages. They call the page's client
 * runtime ("webr.*").
 */
public class BaseHtmlTemplate {
  /**
   * How long an information message stays, in milliseconds, when the caller gives no time.
   */
  public static final int DEFAULT_MESSAGE_TIMEOUT = 5000;

  private BaseHtmlTemplate() {
  }

  public static JsCommandResponse redirect(TemplateComponent component, String url) {
    return JsResponseFactory.getJsResponseFactory().getRedirectResponse(url);
  }

  public static JsCommandResponse reloadWindow(TemplateComponent component) {
    return JsResponseFactory.getJsResponseFactory().getReloadResponse();
  }

  /**
   * The message is HTML.
   */
  public static JsCommandResponse showInfoMessage(TemplateComponent component, String html, int timeoutMillis) {
    return message("info", html, timeoutMillis);
  }

  public static JsCommandResponse showInfoMessage(TemplateComponent component, String html) {
    return message("info", html, DEFAULT_MESSAGE_TIMEOUT);
  }

  /**
   * The message is plain text.
   */
  public static JsCommandResponse showInfoMessageDefault(TemplateComponent component, String text) {
    return message("info", webr.framework.function.HtmlStringUtil.html(text), DEFAULT_MESSAGE_TIMEOUT);
  }

  /**
   * The message is HTML; it stays until closed.
   */
  public static JsCommandResponse showErrorMessage(TemplateComponent component, String html) {
    return message("error", html, 0);
  }

  /**
   * The message is plain text; it stays until closed.
   */
  public static JsCommandResponse showErrorMessageDefault(TemplateComponent component, String text) {
    return message("error", webr.framework.function.HtmlStringUtil.html(text), 0);
  }

  /**
   * A message of the system (not of one action) shown in the page itself; it stays.
   */
  public static JsCommandResponse showInlineSystemMessage(TemplateComponent component, String html) {
    return message("system", html, 0);
  }

  public static JsCommandResponse closeErrorsPopup(TemplateComponent component) {
    return new JsCommandResponse("webr.closeMessages(\"error\");");
  }

  private static JsCommandResponse message(String kind, String html, int timeoutMillis) {
    return new JsCommandResponse("webr.showMessage(\"" + kind + "\", \"" + JsStringUtil.stringLiteral(html) + "\", " + timeoutMillis + ");");
  }
}
