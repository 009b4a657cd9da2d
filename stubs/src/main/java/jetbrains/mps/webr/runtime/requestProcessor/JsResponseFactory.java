// Stand-in for the webr web framework's script responses, written from the project's callers.
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import webr.framework.controller.ErrorMessageManager;
import webr.framework.runtime.response.JsCommandResponse;

/**
 * Makes the scripts a page runs in reply to an event. They call the page's client runtime
 * ("webr.*", served by the main servlet as "&lt;root&gt;_webr/webr.js").
 */
public class JsResponseFactory {
  private static final JsResponseFactory INSTANCE = new JsResponseFactory();

  protected JsResponseFactory() {
  }

  public static JsResponseFactory getJsResponseFactory() {
    return INSTANCE;
  }

  /**
   * Runs the script as it is.
   */
  public JsCommandResponse getEvalResponse(String script) {
    return new JsCommandResponse(script);
  }

  public JsCommandResponse getShowErrorMessagesResponse(Iterable<ErrorMessageManager.Message> messages) {
    StringBuilder sb = new StringBuilder("webr.showMessages([");
    boolean first = true;
    for (ErrorMessageManager.Message message : messages) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append("{\"text\": \"").append(JsStringUtil.stringLiteral(message.getText()))
          .append("\", \"severity\": \"").append(message.getSeverity() == null ? "ERROR" : message.getSeverity().name())
          .append("\", \"elementId\": ").append(message.getElementId() == null ? "null" : "\"" + JsStringUtil.stringLiteral(message.getElementId()) + "\"")
          .append("}");
    }
    sb.append("]);");
    return new JsCommandResponse(sb.toString());
  }

  public JsCommandResponse getReplaceElementResponse(String elementId, String html) {
    return new JsCommandResponse("webr.replace(\"" + JsStringUtil.stringLiteral(elementId) + "\", \"" + JsStringUtil.stringLiteral(html) + "\");");
  }

  public JsCommandResponse getRedirectResponse(String url) {
    return new JsCommandResponse("webr.redirect(\"" + JsStringUtil.stringLiteral(url) + "\");");
  }

  public JsCommandResponse getReloadResponse() {
    return new JsCommandResponse("webr.reload();");
  }
}
