package jetbrains.charisma.plugins;

/**
 * Turns rendered (HTML) text into plain text, as sent in plain-text mails and Jabber messages.
 * The bean is "plainTextUtil".
 */
public interface IPlainTextUtil {
  String toPlainText(String html);

  String toPlainText(String html, boolean flag);
}
