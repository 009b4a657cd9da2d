// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * An error the user caused and may be told about, as opposed to a failure of the program.
 */
public class LogicException extends RuntimeException {
  public LogicException() {
    super();
  }

  public LogicException(String message) {
    super(message);
  }

  public LogicException(String message, Throwable cause) {
    super(message, cause);
  }

  public LogicException(Throwable cause) {
    super(cause);
  }
}
