package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of checking an upgrade source: the errors, and when there are none the prepared
 * location and the bundle properties read from it.
 */
public class UpgradeSourceValidationResult {
  @NotNull
  private final ValidationResult validationResult;
  @Nullable
  private final Path preparedSourceLocation;
  @NotNull
  private final Properties properties;

  public UpgradeSourceValidationResult(@NotNull ValidationResult validationResult,
                                       @Nullable Path preparedSourceLocation,
                                       @NotNull Properties properties) {
    this.validationResult = validationResult;
    this.preparedSourceLocation = preparedSourceLocation;
    this.properties = properties;
  }

  @NotNull
  public ValidationResult getValidationResult() {
    return validationResult;
  }

  @Nullable
  public Path getPreparedSourceLocation() {
    return preparedSourceLocation;
  }

  @NotNull
  public Properties getProperties() {
    return properties;
  }
}
