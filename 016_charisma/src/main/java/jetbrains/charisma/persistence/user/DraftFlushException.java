package jetbrains.charisma.persistence.user;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

/**
 * Reporting a draft failed in the workflow run on it; carries the workflow's error.
 */
public class DraftFlushException extends RuntimeException {
  private final LogicException exception;

  public DraftFlushException(LogicException exception) {
    super(exception.getMessage(), exception);
    this.exception = exception;
  }

  public LogicException getException() {
    return exception;
  }
}
