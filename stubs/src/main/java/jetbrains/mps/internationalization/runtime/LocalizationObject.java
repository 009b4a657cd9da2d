// Stand-in for the MPS internationalization runtime (jetbrains.mps.internationalization.runtime),
// written from the project's callers.
package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A message id with its arguments, localized when the text is asked for, in the locale current
 * at that moment.
 */
public class LocalizationObject {
  private final String id;
  private final Object[] args;

  public LocalizationObject(String id) {
    this(id, new Object[0]);
  }

  public LocalizationObject(String id, Object[] args) {
    this.id = id;
    this.args = args == null ? new Object[0] : args;
  }

  /**
   * The message in the current locale, from the "localizer" bean.
   */
  public String getLocalizedMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(id, args);
  }
}
