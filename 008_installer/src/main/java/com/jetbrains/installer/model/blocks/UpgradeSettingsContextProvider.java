/*
 * Read-only view of the upgrade context that UpgradeSettings depends on, extending DumpableBlock
 * so the context can also write its own properties when UpgradeSettings.dump runs.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SecureContent;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

public interface UpgradeSettingsContextProvider extends DumpableBlock {
    Properties getExtractedProperties();

    String getOldProductVersion();

    Path getKeystorePath();

    SecureContent getExtractedSecureContent();

    ValidationResult getExtractedSecureContentValidationResult();

    String getKeystorePassword();

    boolean isExternalHubUsed();

    boolean getIsRestore();

    Map<String, String> getHubServiceIdsWithSecrets();
}
