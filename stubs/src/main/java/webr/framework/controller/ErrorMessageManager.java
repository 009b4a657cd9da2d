// Stand-in for the webr web framework's controller layer, written from the project's callers.
package webr.framework.controller;

/**
 * Error messages shown to the user on a page.
 */
public class ErrorMessageManager {
  public enum Severity {
    INFO, WARNING, ERROR
  }

  /**
   * A message, its severity, and the element id it belongs to (null for the page).
   */
  public static class Message {
    private final String text;
    private final Severity severity;
    private final String elementId;

    public Message(String text, Severity severity, String elementId) {
      this.text = text;
      this.severity = severity;
      this.elementId = elementId;
    }

    public String getText() {
      return text;
    }

    public Severity getSeverity() {
      return severity;
    }

    public String getElementId() {
      return elementId;
    }
  }
}
