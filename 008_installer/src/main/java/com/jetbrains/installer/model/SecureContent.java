/*
 * Abstract base for TLS server certificate settings. Jackson picks the subclass from the
 * "secureContentType" property. validate keeps whatever the subclass's doValidate returns as
 * certificateInfo, which is serialized through its getter but refused by the setter on input. dump
 * writes the block's properties through the parent, then the subclass's files, then the
 * storage-type property, and turns an IOException into a ValidationException keyed to the
 * subclass's field. createDefaultSecureContent chooses the subclass from the bundle default
 * storage type.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.bundle.util.tls.ServerCertStorageType;
import com.jetbrains.installer.model.blocks.AbstractDumpableBlock;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.service.util.BundleProperty;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "secureContentType")
@JsonSubTypes({
        // The names here are the values the "secureContentType" property must carry to select each
        // subclass.
        @JsonSubTypes.Type(value = KeyStoreContent.class, name = "keystore"),
        @JsonSubTypes.Type(value = KeyCertContent.class, name = "privateKeyAndCert")
})
public abstract class SecureContent extends AbstractDumpableBlock {
    private static final String CERTIFICATE_INFO = "certificateInfo";

    // Named after the runtime class, so each subclass logs under its own name.
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    // Null until validate runs, and null again after a validation that fails.
    private CertificateInfo certificateInfo;

    @JsonProperty(CERTIFICATE_INFO)
    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    // Always throws: the value is set only during validation and must never be taken from the frontend,
    // since nested field certificateInfo->base64Der might be not parsable.
    @JsonIgnore
    public void setCertificateInfo(CertificateInfo certificateInfo) {
        throw new UnsupportedOperationException(
                "certificateInfo is a read only field set during validation. Value received from frontend should never " +
                        "be deserialized since nested field certificateInfo->base64Der might be not parsable");
    }

    @NotNull
    public abstract ServerCertStorageType getServerCertStorageType();

    /**
     * Validates secure content
     *
     * @return Public certificate info or null if some error occurred during validation
     */
    public CertificateInfo validate(@NotNull ValidationResult result) {
        // Overwritten on every call, even with null, so a failed revalidation drops the earlier
        // certificate info.
        certificateInfo = doValidate(result);
        return certificateInfo;
    }

    // Subclasses add their errors to result and return null when no certificate can be described.
    abstract CertificateInfo doValidate(@NotNull ValidationResult result);

    public abstract SecureContent createEmptyContent();

    /**
     * Clear all errors associated with secure content if all secure content fields are empty,
     * CERTIFICATE_INFO error remains intact.
     * @param result - local ValidationResult instance to get errors to clear
     * @return - list of cleared errors
     */
    public abstract Collection<ErrorInfo> clearSecureEmptyFieldsErrors(@NotNull ValidationResult result);

    @NotNull
    public static SecureContent createDefaultSecureContent(@NotNull BundleDefaults bundleDefaults) {
        // Only the bundle default is consulted, because the given value is null. A value matching
        // neither storage type name throws IllegalStateException, so callers get no fallback
        // subclass.
        final String serverCertStorageType = bundleDefaults.getFromDefaultsIfNull(null, BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getName());
        final SecureContent secureContent;
        if (ServerCertStorageType.KEYSTORE.getName().equals(serverCertStorageType)) {
            secureContent = new KeyStoreContent();
        } else if (ServerCertStorageType.PRIVATE_KEY_AND_CERT.getName().equals(serverCertStorageType)) {
            secureContent = new KeyCertContent();
        } else {
            throw new IllegalStateException(
                    "Unexpected server cert storage type [" + serverCertStorageType + "]");
        }
        return secureContent;
    }

    @NotNull
    public abstract KeyStoreHolder buildKeyStore()
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException;

    // Writes the subclass's files under the config directory. An IOException from here is reported
    // against getFieldAssociatedWithDumpSecureFilesError.
    abstract void dumpSecureFiles(@NotNull WizardBackendConfig wizardBackendConfig) throws IOException;
    abstract String getFieldAssociatedWithDumpSecureFilesError();

    @Override
    public void dump(@NotNull Properties properties, @NotNull WizardBackendConfig wizardBackendConfig) {
        // The parent's properties are written first. If the file dump fails, the exception leaves
        // before the storage-type property is put.
        super.dump(properties, wizardBackendConfig);
        try {
            dumpSecureFiles(wizardBackendConfig);
        } catch (final IOException e) {
            final ValidationResult validationResult = new ValidationResult();
            validationResult.addError(ValidationError.SECURE_FILES_DUMP_PROCESSING_ERROR
                    .toErrorInfo(Collections.singletonMap("message", e.getMessage()),
                            getFieldAssociatedWithDumpSecureFilesError()));
            throw new ValidationException(validationResult);
        }
        properties.put(BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getPrefixedName(), getServerCertStorageType().getName());
    }

    // A null certificate gives null with no error. Encoding or algorithm failures while building
    // CertificateInfo are recorded as CERTIFICATE_INVALID on the given field name.
    @Nullable
    CertificateInfo getCertificateInfo(@Nullable final X509Certificate certificateToValidate,
                                       @NotNull final ValidationResult result,
                                       @NotNull final String jsonPropertyName) {
        try {
            return certificateToValidate != null
                    ? new CertificateInfo(certificateToValidate)
                    : null;
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            result.addError(ValidationError.CERTIFICATE_INVALID
                    .toErrorInfo(Collections.singletonMap("message", e.getMessage()), jsonPropertyName));
            return null;
        }
    }
}
