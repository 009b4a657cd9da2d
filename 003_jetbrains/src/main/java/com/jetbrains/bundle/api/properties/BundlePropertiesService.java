package com.jetbrains.bundle.api.properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a service running inside the bundle change the bundle's own properties when its settings
 * change (the bundle hands it to after-start callbacks under
 * CallbackParameters.After.BUNDLE_PROPERTIES_SERVICE).
 */
public interface BundlePropertiesService {
  /**
   * Checks a new value for a bundle property as set from the service mounted at serviceContext.
   *
   * @param propertyName prefixed bundle property name, e.g. "bundle.base-url"
   * @throws IllegalArgumentException when the bundle cannot take the value
   */
  void validateServiceProperty(@NotNull String serviceContext, @NotNull String propertyName, @Nullable String value);

  /**
   * Stores a bundle property as set from the service mounted at serviceContext.
   *
   * @param propertyName prefixed bundle property name, e.g. "bundle.base-url"
   * @throws IllegalArgumentException when the bundle cannot take the value
   */
  void setServiceProperty(@NotNull String serviceContext, @NotNull String propertyName, @Nullable String value);

  /**
   * Stores the directory backups are written to; null removes the setting.
   */
  void setBackupDirectory(@Nullable String backupDirectory);
}
