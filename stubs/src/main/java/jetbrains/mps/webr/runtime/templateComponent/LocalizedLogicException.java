// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

/**
 * A user error whose message is looked up in the user's language when it is read.
 */
public class LocalizedLogicException extends LogicException {
  private final LocalizationObject localizationObject;

  public LocalizedLogicException(LocalizationObject localizationObject) {
    super();
    this.localizationObject = localizationObject;
  }

  public LocalizedLogicException(LocalizationObject localizationObject, Throwable cause) {
    super(cause);
    this.localizationObject = localizationObject;
  }

  public LocalizedLogicException(Throwable cause) {
    super(cause);
    this.localizationObject = null;
  }

  public LocalizationObject getLocalizationObject() {
    return localizationObject;
  }

  public String getMessage() {
    return getLocalizedMessage();
  }

  public String getLocalizedMessage() {
    if (localizationObject != null) {
      return localizationObject.getLocalizedMessage();
    }
    return getCause() == null ? null : getCause().getLocalizedMessage();
  }
}
