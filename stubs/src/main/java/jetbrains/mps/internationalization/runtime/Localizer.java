// Stand-in for the MPS internationalization runtime (jetbrains.mps.internationalization.runtime),
// written from the project's callers.
package jetbrains.mps.internationalization.runtime;

import java.util.List;
import java.util.Locale;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Finds messages by id in the current locale or a given one, from the {@link MessagesContainer}
 * (the "messagesContainer" bean unless one is set), and fills in their arguments (see
 * {@link MessagePattern}). Subclasses decide what the current locale is by overriding
 * {@link #getLocale()}.
 */
public class Localizer {
  private volatile MessagesContainer messagesContainer;

  public MessagesContainer getMessagesContainer() {
    MessagesContainer container = messagesContainer;
    if (container == null) {
      container = (MessagesContainer) ServiceLocator.getBean("messagesContainer");
      messagesContainer = container;
    }
    return container;
  }

  public void setMessagesContainer(MessagesContainer messagesContainer) {
    this.messagesContainer = messagesContainer;
  }

  /**
   * Reads the messages again.
   */
  public void reload() {
    getMessagesContainer().reload();
  }

  /**
   * The locale of the current thread as Spring's LocaleContextHolder holds it, or the default
   * locale when none is set.
   */
  public Locale getLocale() {
    LocaleContext context = LocaleContextHolder.getLocaleContext();
    Locale locale = context == null ? null : context.getLocale();
    return locale != null ? locale : LocaleUtil.DEFAULT_LOCALE;
  }

  /**
   * The message in the current locale. Templates pass their builder context as the first
   * argument; it is not a message argument and is skipped.
   */
  public String localizedMsg(String id, Object... args) {
    return getMsgInLocale(id, getLocale(), withoutBuilderContext(args));
  }

  /**
   * The message in the given locale. Throws NullPointerException when the locale is not supported
   * (callers fall back to {@link #getDefaultMsg} on that).
   */
  public String getMsgInLocale(String id, Locale locale, Object... args) {
    return getMessagesContainer().getMessages(locale).getMessage(id, args);
  }

  /**
   * The message in {@link LocaleUtil#DEFAULT_LOCALE}.
   */
  public String getDefaultMsg(String id, Object... args) {
    return getMsgInLocale(id, LocaleUtil.DEFAULT_LOCALE, args);
  }

  /**
   * Writes the message in the current locale into the template output: the message text
   * HTML-escaped, and in place of each placeholder its argument: a template closure
   * (_FunctionTypes._void_P1_E0 of the builder context) writes its own output, any other
   * argument is written as text, unescaped (callers escape what needs it).
   */
  @SuppressWarnings("unchecked")
  public void localizedMsgForTemplateContent(String id, TBuilderContext builderContext, Object... args) {
    Object[] arguments = args == null ? new Object[0] : args;
    LocaleMessages messages = getMessagesContainer().getMessages(getLocale());
    String text = messages.getText(id);
    MessagePattern pattern = MessagePattern.parse(text);
    int[] indexes = pattern.argumentIndexes(text.equals(id) ? pattern : MessagePattern.parse(id));
    List<MessagePattern.Part> parts = pattern.getParts();
    for (int i = 0; i < parts.size(); i++) {
      MessagePattern.Part part = parts.get(i);
      if (!part.isPlaceholder()) {
        builderContext.append(BaseHtmlStringUtil.html(part.literal));
        continue;
      }
      int index = indexes[i];
      if (index < 0 || index >= arguments.length) {
        builderContext.append(BaseHtmlStringUtil.html(part.raw));
      } else if (arguments[index] instanceof _FunctionTypes._void_P1_E0) {
        ((_FunctionTypes._void_P1_E0<TBuilderContext>) arguments[index]).invoke(builderContext);
      } else {
        builderContext.append(MessagePattern.formatArgument(part, index, arguments, messages.getLocale()));
      }
    }
  }

  /**
   * The supported locale with this id (e.g. "en_US"), or null.
   */
  public LocaleEntry byLocaleId(String id) {
    return getMessagesContainer().byLocaleId(id);
  }

  public List<LocaleEntry> getSupportedLocales() {
    return getMessagesContainer().getSupportedLocales();
  }

  public List<LocaleEntry> getCustomLocales() {
    return getMessagesContainer().getCustomLocales();
  }

  private static Object[] withoutBuilderContext(Object[] args) {
    if (args == null) {
      return new Object[0];
    }
    if (args.length > 0 && args[0] instanceof TBuilderContext) {
      Object[] rest = new Object[args.length - 1];
      System.arraycopy(args, 1, rest, 0, rest.length);
      return rest;
    }
    return args;
  }
}
