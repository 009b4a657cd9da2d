package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;

import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Product-specific handling of an upgrade from an earlier installation.
 */
public interface BundleUpgradeHelper {
  /**
   * Checks the source; a missing type or location is an error.
   */
  @NotNull
  UpgradeSourceValidationResult validate(@Nullable UpgradeSource.Type type, @Nullable String sourceLocation);

  /**
   * Reads the earlier installation's settings from a validated source; problems go into result.
   *
   * @return the settings, or null when nothing could be read
   */
  @Nullable
  UpgradeSettings extractSettings(@NotNull UpgradeSource.Type type, @NotNull Path preparedSourceLocation,
                                  @NotNull Properties properties, @NotNull ValidationResult result);

  /**
   * Where the data an earlier upgrade left in the installation directory is moved to.
   */
  @NotNull
  Path getOldUpgradeDataBackupDirectory(@NotNull Path installationDirectory) throws UpgradeValidationException;
}
