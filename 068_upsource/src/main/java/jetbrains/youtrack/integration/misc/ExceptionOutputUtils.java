package jetbrains.youtrack.integration.misc;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

/**
 * Turns an error met while talking to an integrated server into a message for the user.
 */
public class ExceptionOutputUtils {
  private ExceptionOutputUtils() {
  }

  /**
   * A localized error (the exception or one of its causes) keeps its own message. Any other error
   * is shown by the class and message of its innermost cause, e.g. "UnknownHostException: host".
   */
  public static LocalizationObject createLocalizationObject(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof LocalizedLogicException && ((LocalizedLogicException) t).getLocalizationObject() != null) {
        return ((LocalizedLogicException) t).getLocalizationObject();
      }
    }
    return new LocalizationObject("ExceptionOutputUtils.{0}", new Object[]{describe(e)});
  }

  public static String describe(Throwable e) {
    Throwable root = e;
    while (root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    String message = root.getMessage();
    return root.getClass().getSimpleName() + (message == null ? "" : ": " + message);
  }
}
