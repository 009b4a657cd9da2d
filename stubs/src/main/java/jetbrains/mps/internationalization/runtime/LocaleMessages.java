// Stand-in for the MPS internationalization runtime (jetbrains.mps.internationalization.runtime),
// written from the project's callers.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;
import java.util.Map;

/**
 * The messages of one locale, by id: the locale's own translations over those of its language and
 * over the default messages. An id with no message anywhere is its own text.
 */
public class LocaleMessages {
  private final Locale locale;
  private final Map<String, String> messages;

  LocaleMessages(Locale locale, Map<String, String> messages) {
    this.locale = locale;
    this.messages = messages;
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * The message text of the id, placeholders unfilled; the id itself when there is no message.
   */
  public String getText(String id) {
    String text = messages.get(id);
    return text != null ? text : id;
  }

  /**
   * The message with its placeholders filled in from the arguments (see {@link MessagePattern}).
   */
  public String getMessage(String id, Object... args) {
    return MessagePattern.format(getText(id), id, args == null ? new Object[0] : args, locale);
  }
}
