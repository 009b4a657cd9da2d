package com.jetbrains.installer.validation;

/**
 * An upgrade source or the data of an earlier upgrade cannot be used.
 */
public class UpgradeValidationException extends Exception {
  public UpgradeValidationException(String message) {
    super(message);
  }
}
