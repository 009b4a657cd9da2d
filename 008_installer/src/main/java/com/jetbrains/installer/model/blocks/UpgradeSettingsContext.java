/*
 * Mutable holder for facts about the installation being upgraded: its product version, extracted
 * properties and secure content, keystore details, hub secrets and restore and external-hub flags.
 * UpgradeSettings reads it only through UpgradeSettingsContextProvider and calls its dump last.
 * Here only the old product version is marked as a block property.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SecureContent;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

public class UpgradeSettingsContext extends AbstractDumpableBlock implements UpgradeSettingsContextProvider {
    /**
     * Key under which the old product version is marked as a block property.
     */
    public static final String UPGRADE_OLD_PRODUCT_VERSION_PROPERTY = "upgrade.previously-started-product-version";

    @BlockProperty(UPGRADE_OLD_PRODUCT_VERSION_PROPERTY)
    private String oldProductVersion;

    /**
     * Starts as an empty Properties object, so UpgradeSettings.dump has a non-null source even if
     * the setter is never called.
     */
    private Properties extractedProperties = new Properties();
    private boolean isExternalHubUsed;

    @Getter
    @Setter
    private Path keystorePath;

    private Path secureCertDir;

    @Getter
    @Setter
    private String keystorePassword;
    /**
     * The content and its validation result are only set together, through
     * setExtractedSecureContent.
     */
    private SecureContent extractedSecureContent;
    private ValidationResult extractedServerCertificateValidationResult;

    private boolean isRestore;

    @Getter
    @Setter
    private Map<String, String> hubServiceIdsWithSecrets;

    public void setExtractedProperties(Properties extractedProperties) {
        this.extractedProperties = extractedProperties;
    }

    @Override
    public Properties getExtractedProperties() {
        return extractedProperties;
    }

    @Override
    public String getOldProductVersion() {
        return oldProductVersion;
    }

    public void setOldProductVersion(String productVersion) {
        this.oldProductVersion = productVersion;
    }

    @Override
    public boolean isExternalHubUsed() {
        return isExternalHubUsed;
    }

    public void setExternalHubUsed(boolean externalHubUsed) {
        isExternalHubUsed = externalHubUsed;
    }

    @Override
    public boolean getIsRestore() {
        return isRestore;
    }

    public void setIsRestore(boolean isRestore) {
        this.isRestore = isRestore;
    }

    @Override
    public SecureContent getExtractedSecureContent() {
        return extractedSecureContent;
    }

    @Override
    public ValidationResult getExtractedSecureContentValidationResult() {
        return extractedServerCertificateValidationResult;
    }

    public void setExtractedSecureContent(@NotNull SecureContent extractedSecureContent, @NotNull ValidationResult extractedServerCertificateValidationResult) {
        this.extractedSecureContent = extractedSecureContent;
        this.extractedServerCertificateValidationResult = extractedServerCertificateValidationResult;
    }
}
