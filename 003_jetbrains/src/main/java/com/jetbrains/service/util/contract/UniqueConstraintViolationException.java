package com.jetbrains.service.util.contract;

/**
 * More than one service matches where the configuration allows exactly one.
 */
public class UniqueConstraintViolationException extends RuntimeException {
  public UniqueConstraintViolationException(String message) {
    super(message);
  }
}
