// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;

import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ErrorMessageManager;

/**
 * Handling of errors raised by the event handlers of a page.
 */
public class ExceptionHandlingUtil {
  private ExceptionHandlingUtil() {
  }

  /**
   * A user error ({@link LogicException}) is shown to the user in the reply and answers false: it
   * is dealt with. Any other error answers true: it must go on to the caller.
   */
  public static boolean handleException(Throwable exception) {
    if (exception instanceof LogicException) {
      ErrorMessageManager.Message message = new ErrorMessageManager.Message(exception.getLocalizedMessage(), ErrorMessageManager.Severity.ERROR, null);
      BaseApplication.getCompositeCommand().addCommand(JsResponseFactory.getJsResponseFactory().getShowErrorMessagesResponse(Collections.singletonList(message)));
      return false;
    }
    return true;
  }
}
