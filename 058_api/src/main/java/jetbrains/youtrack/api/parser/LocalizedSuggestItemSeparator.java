/*
 * A suggestion separator whose description is translated each time it is read.
 */
package jetbrains.youtrack.api.parser;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizedSuggestItemSeparator extends SuggestItemSeparator {
  public LocalizedSuggestItemSeparator(String myLabel) {
    super(myLabel);
  }

  @Override
  public String getDescription() {
    // Looks up the localizer bean on every call and uses the stored description as the message
    // key, with no arguments.
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    return localizer.localizedMsg(super.getDescription(), new Object[0]);
  }
}
