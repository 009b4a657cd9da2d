package com.jetbrains.service.util;

/**
 * Unchecked failure of a configuration or command step. The message is meant for the user: callers
 * print getMessage() as it is.
 */
public class StatusException extends RuntimeException {
  public StatusException(String message) {
    super(message);
  }

  public StatusException(String message, Throwable cause) {
    super(message, cause);
  }
}
