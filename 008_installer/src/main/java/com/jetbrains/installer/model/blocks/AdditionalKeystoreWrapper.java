package com.jetbrains.installer.model.blocks;

import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.service.util.BundleProperty;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Block for the bundle's additional keystore: on dump the keystore (with the certificates trusted
 * during the wizard) is saved to its file, and its password is written as a bundle property.
 */
public class AdditionalKeystoreWrapper implements DumpableBlock {
  @NotNull
  private final AdditionalKeystore keystore;

  public AdditionalKeystoreWrapper(@NotNull AdditionalKeystore keystore) {
    this.keystore = keystore;
  }

  @NotNull
  public AdditionalKeystore getKeystore() {
    return keystore;
  }

  @Override
  public void dump(@NotNull Properties properties, WizardBackendConfig wizardBackendConfig) {
    try {
      keystore.save();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot save additional keystore " + keystore.getPath() + ": " + e.getMessage(), e);
    }
    properties.setProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName(), wizardBackendConfig.getAdditionalKeystorePassword());
  }
}
