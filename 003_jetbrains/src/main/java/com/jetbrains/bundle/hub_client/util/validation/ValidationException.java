/*
 * Unchecked exception carrying a ValidationResult; its message appends the result's string form,
 * the list of errors, each shown as "field: message" or as the bare message.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a request fails validation; carries all errors found.
 */
public class ValidationException extends RuntimeException {
  @NotNull
  private final ValidationResult validationResult;

  public ValidationException(@NotNull ValidationResult validationResult) {
    super("Validation failed: " + validationResult);
    this.validationResult = validationResult;
  }

  @NotNull
  public ValidationResult getValidationResult() {
    return validationResult;
  }
}
