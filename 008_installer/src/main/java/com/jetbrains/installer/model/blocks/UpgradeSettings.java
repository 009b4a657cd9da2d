/*
 * Holds the upgrade wizard's editable settings (directories, base URL, external hub URL, secure
 * content, connector mode) and exposes them as JSON together with read-only values taken from an
 * injected upgrade source, a context provider and a validator. Each read-only value pairs a JSON
 * getter with a @JsonIgnore setter that throws UnsupportedOperationException, so the value can be
 * shown but not written back. copyFrom moves edited values from another instance into this one and
 * keeps the current context unless the other instance carries one. dump writes the old
 * installation's extracted properties first, then this block's own properties, then the context's.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.TestEndpoint;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.validation.UpgradeSettingsValidator;
import com.jetbrains.service.util.ConfiguratorUtils;

import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class UpgradeSettings extends AbstractDumpableBlock {
    /**
     * Injected by bean name and replaceable through setUpgradeSource; getSourceLocation, getType
     * and getMinimalCompatibleVersion call into it, so they throw NullPointerException while it is
     * unset.
     */
    @Resource(name = "upgradeSource")
    private UpgradeSource upgradeSource;

    /**
     * Kept out of JSON, so an instance built from a request has no context until setContext or
     * copyFrom gives it one; the old-version, restore, external-hub and old-certificate getters
     * and dump all call into it.
     */
    @JsonIgnore
    private UpgradeSettingsContextProvider upgradeSettingsContext;

    /**
     * Source of the disabled field set; not copied by copyFrom.
     */
    @Autowired
    private UpgradeSettingsValidator upgradeSettingsValidator;

    private static final String BUNDLE_LOGS_DIR_PROPERTY = "bundle.logs-dir";
    private static final String BUNDLE_DATA_DIR_PROPERTY = "bundle.data-dir";
    private static final String BUNDLE_BACKUPS_DIR_PROPERTY = "bundle.backups-dir";
    private static final String BUNDLE_TEMP_DIR_PROPERTY = "bundle.temp-dir";
    private static final String BUNDLE_BASE_URL_PROPERTY = "bundle.base-url";
    private static final String BUNDLE_EXTERNAL_HUB_URL_PROPERTY = "bundle.hub-url";

    /**
     * JSON names of the wizard fields, public so other code can address the same names.
     */
    public static final String LOGS_DIR_PROPERTY = "logsDir";
    public static final String DATA_DIR_PROPERTY = "dataDir";
    public static final String BACKUPS_DIR_PROPERTY = "backupsDir";
    public static final String TEMP_DIR_PROPERTY = "tempDir";
    public static final String BASE_URL_PROPERTY = "baseUrl";
    public static final String BASE_URL_IS_ACCESSIBLE_FROM_WIZARD_PROPERTY = "baseUrlAccessibleFromWizard";
    public static final String OLD_PRODUCT_VERSION_PROPERTY = "oldProductVersion";
    public static final String IS_EXTERNAL_HUB_USED_PROPERTY = "externalHubUsed";
    public static final String EXTERNAL_HUB_URL_PROPERTY = "externalHubUrl";
    public static final String IS_RESTORE_PROPERTY = "isRestore";
    public static final String USE_OLD_SERVER_CERT_FLAG = "useOldServerCertFlag";
    /**
     * Private because only the two old-certificate getters below use these names.
     */
    private static final String OLD_CERT_ERRORS = "oldCertErrors";
    private static final String OLD_CERT_INFO = "oldCertInfo";
    public static final String DISABLED_FIELDS = "disabledFields";


    @Getter
    @BlockProperty(BUNDLE_LOGS_DIR_PROPERTY)
    @JsonProperty(LOGS_DIR_PROPERTY)
    private String logsDir;

    @Getter
    @BlockProperty(BUNDLE_DATA_DIR_PROPERTY)
    @JsonProperty(DATA_DIR_PROPERTY)
    private String dataDir;

    @Getter
    @BlockProperty(BUNDLE_BACKUPS_DIR_PROPERTY)
    @JsonProperty(BACKUPS_DIR_PROPERTY)
    private String backupsDir;

    @Getter
    @BlockProperty(BUNDLE_TEMP_DIR_PROPERTY)
    @JsonProperty(TEMP_DIR_PROPERTY)
    private String tempDir;

    @Getter
    @BlockProperty(BUNDLE_BASE_URL_PROPERTY)
    @JsonProperty(BASE_URL_PROPERTY)
    private String baseUrl;

    @JsonProperty(BASE_URL_IS_ACCESSIBLE_FROM_WIZARD_PROPERTY)
    private boolean baseUrlAccessibleFromWizard = true;

    @JsonProperty("baseUrlBackendAccessState")
    private TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState;

    /**
     * copyFrom copies this through createCopy instead of taking the other instance's reference.
     */
    @Getter
    @Setter
    @JsonProperty("serverConnectorModeSettings")
    @BlockProperty
    private ServerConnectorModeSettings serverConnectorModeSettings;

    /**
     * Left out of JSON while null, so an upgrade without an external hub sends no externalHubUrl
     * key.
     */
    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @BlockProperty(BUNDLE_EXTERNAL_HUB_URL_PROPERTY)
    @JsonProperty(EXTERNAL_HUB_URL_PROPERTY)
    private String externalHubUrl;

    @Getter
    @Setter
    @JsonProperty(USE_OLD_SERVER_CERT_FLAG)
    private boolean useOldServerCertFlag;

    /**
     * copyFrom takes the other instance's reference for this field, so both instances then hold
     * the same object.
     */
    @Getter
    @Setter
    @JsonProperty("secureContent")
    @BlockProperty()
    private SecureContent secureContent;

    /**
     * Worked out by the validator on each call and never stored here, so the JSON always reflects
     * the validator's current answer.
     */
    @JsonGetter("disabledFields")
    public Set<String> getDisabledFields() {
        return upgradeSettingsValidator.getDisabledFields();
    }

    @JsonIgnore
    public void setDisabledFields(Set<String> disabledFields) {
        throw new UnsupportedOperationException("Field [disabledFields ] is read only");
    }

    public void setLogsDir(String logsDir) {
        this.logsDir = logsDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public void setBackupsDir(String backupsDir) {
        this.backupsDir = backupsDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Omitted from JSON while the upgrade source reports no location.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonGetter("sourceLocation")
    public String getSourceLocation() {
        return upgradeSource.getSourceLocation();
    }

    @JsonIgnore
    public void setSourceLocation(String sourceLocation) {
        throw new UnsupportedOperationException("Field [sourceLocation ] is read only");
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "type")
    public UpgradeSource.Type getType() {
        return upgradeSource.getType();
    }

    @JsonIgnore
    public void setType(UpgradeSource.Type type) {
        throw new UnsupportedOperationException("Field [type ] is read only");
    }


    /**
     * Read straight from the context, so the value follows whatever context was last set.
     */
    @JsonGetter(OLD_PRODUCT_VERSION_PROPERTY)
    public String getOldProductVersion() {
        return upgradeSettingsContext.getOldProductVersion();
    }

    @JsonIgnore
    public void setOldProductVersion(String productVersion) {
        throw new UnsupportedOperationException("Field [oldProductVersion ] is read only");
    }


    /**
     * Named getIsRestore rather than isRestore so that the JSON key matches IS_RESTORE_PROPERTY.
     */
    @JsonGetter(IS_RESTORE_PROPERTY)
    public boolean getIsRestore() {
        return upgradeSettingsContext.getIsRestore();
    }

    @JsonIgnore
    public void setIsRestore(boolean isRestore) {
        throw new UnsupportedOperationException("Field [isRestore ] is read only");
    }


    /**
     * Omitted from JSON while the upgrade source reports no minimal version.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonGetter("minimalCompatibleVersion")
    public String getMinimalCompatibleVersion() {
        return upgradeSource.getMinimalCompatibleVersion();
    }

    @JsonIgnore
    public void setMinimalCompatibleVersion(String minimalCompatibleVersion) {
        throw new UnsupportedOperationException("Field [minimalCompatibleVersion ] is read only");
    }

    @JsonGetter(IS_EXTERNAL_HUB_USED_PROPERTY)
    public boolean isExternalHubUsed() {
        return upgradeSettingsContext.isExternalHubUsed();
    }

    @JsonIgnore
    public void setExternalHubUsed(boolean isExternalHubUsed) {
        throw new UnsupportedOperationException("Field [externalHubUsed ] is read only");
    }

    /**
     * Null, and so omitted from JSON, until the context has been given a validation result for the
     * extracted secure content.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonGetter(OLD_CERT_ERRORS)
    public ValidationResult getOldCertErrors() {
        return upgradeSettingsContext.getExtractedSecureContentValidationResult();
    }

    @JsonIgnore
    public void setOldCertErrors(ValidationResult certFileErrors) {
        throw new UnsupportedOperationException("Field [oldCertErrors ] is read only");
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonGetter(OLD_CERT_INFO)
    public CertificateInfo getOldCertInfo() {
        // Returns null when nothing was extracted, which also leaves the key out of JSON;
        // otherwise it returns the certificate info of the extracted content.
        return upgradeSettingsContext.getExtractedSecureContent() != null ? upgradeSettingsContext.getExtractedSecureContent().getCertificateInfo() : null;
    }

    @JsonIgnore
    public void setOldCertInfo(CertificateInfo certificateInfo) {
        throw new UnsupportedOperationException("Field [oldCertInfo ] is read only");
    }

    /**
     * Copies only the user-editable state; the upgrade source and validator stay as they are in
     * this instance.
     */
    public void copyFrom(@NotNull UpgradeSettings newConfig) {
        dataDir = newConfig.dataDir;
        logsDir = newConfig.logsDir;
        backupsDir = newConfig.backupsDir;
        tempDir = newConfig.tempDir;
        baseUrl = newConfig.baseUrl;
        externalHubUrl = newConfig.externalHubUrl;

        baseUrlAccessibleFromWizard = newConfig.baseUrlAccessibleFromWizard;
        baseUrlBackendAccessState = newConfig.baseUrlBackendAccessState;
        // Shared reference, unlike serverConnectorModeSettings below.
        secureContent = newConfig.getSecureContent();
        // A null source value clears this field instead of calling createCopy on null.
        serverConnectorModeSettings = newConfig.getServerConnectorModeSettings() != null ?
                newConfig.getServerConnectorModeSettings().createCopy()
                : null;
        useOldServerCertFlag = newConfig.useOldServerCertFlag;
        // Keeps the current context when the incoming one is null, as it is for an instance built
        // from JSON, so dump and the read-only getters keep working after the copy.
        if (newConfig.upgradeSettingsContext != null) {
            this.upgradeSettingsContext = newConfig.upgradeSettingsContext;
        }
    }

    @Override
    public void dump(@NotNull Properties properties, @NotNull WizardBackendConfig wizardBackendConfig) {
        // Checked only when assertions are enabled; with a null context the call itself throws
        // NullPointerException first.
        assert getOldProductVersion() != null;
        // The extracted properties go in first, so the two dump calls after it run later for any
        // key they share with them.
        ConfiguratorUtils.copyProperties(upgradeSettingsContext.getExtractedProperties(), properties);
        super.dump(properties, wizardBackendConfig);
        upgradeSettingsContext.dump(properties, wizardBackendConfig);
    }

    /**
     * The field is a primitive boolean, so the getter boxes it and passing null to the setter
     * throws NullPointerException on unboxing.
     */
    public Boolean getBaseUrlAccessibleFromWizard() {
        return baseUrlAccessibleFromWizard;
    }

    public void setBaseUrlAccessibleFromWizard(Boolean baseUrlAccessibleFromWizard) {
        this.baseUrlAccessibleFromWizard = baseUrlAccessibleFromWizard;
    }

    public TestEndpoint.BaseUrlBackendAccessState getBaseUrlBackendAccessState() {
        return baseUrlBackendAccessState;
    }

    public void setBaseUrlBackendAccessState(TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState) {
        this.baseUrlBackendAccessState = baseUrlBackendAccessState;
    }

    /**
     * Must be called, directly or through copyFrom, before dump or any of the context-backed
     * getters.
     */
    @JsonIgnore
    public void setContext(UpgradeSettingsContextProvider upgradeSettingsContext) {
        this.upgradeSettingsContext = upgradeSettingsContext;
    }

    @JsonIgnore
    public void setUpgradeSource(@NotNull UpgradeSource upgradeSource) {
        this.upgradeSource = upgradeSource;
    }

    @JsonIgnore
    public UpgradeSource getUpgradeSource() {
        return this.upgradeSource;
    }

    @JsonIgnore
    public void setUpgradeSettingsValidator(@NotNull UpgradeSettingsValidator upgradeSettingsValidator) {
        this.upgradeSettingsValidator = upgradeSettingsValidator;
    }

    @JsonIgnore
    public UpgradeSettingsValidator getUpgradeSettingsValidator() {
        return this.upgradeSettingsValidator;
    }

    @JsonIgnore
    public UpgradeSettingsContextProvider getContext() {
        return this.upgradeSettingsContext;
    }
}
