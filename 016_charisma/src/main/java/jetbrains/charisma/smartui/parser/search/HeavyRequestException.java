/*
 * Logic error carrying a localized message, thrown with the given localization object.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

public class HeavyRequestException extends LocalizedLogicException {
  public HeavyRequestException(LocalizationObject l10nObject) {
    super(l10nObject);
  }
}
