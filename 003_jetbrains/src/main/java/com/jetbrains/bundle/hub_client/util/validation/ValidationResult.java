package com.jetbrains.bundle.hub_client.util.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Errors collected while validating, in the order they were added.
 */
public class ValidationResult {
  private final List<ErrorInfo> errors = new ArrayList<>();

  public void addError(@NotNull ErrorInfo error) {
    errors.add(error);
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  @NotNull
  public List<ErrorInfo> getErrors() {
    return errors;
  }

  /**
   * Removes every error attached to one of the given fields.
   *
   * @return the removed errors
   */
  @NotNull
  public Collection<ErrorInfo> removeErrorForFields(@NotNull Collection<String> fields) {
    final List<ErrorInfo> removed = new ArrayList<>();
    for (Iterator<ErrorInfo> it = errors.iterator(); it.hasNext(); ) {
      final ErrorInfo error = it.next();
      if (error.getField() != null && fields.contains(error.getField())) {
        removed.add(error);
        it.remove();
      }
    }
    return removed;
  }

  @Override
  public String toString() {
    return errors.toString();
  }
}
