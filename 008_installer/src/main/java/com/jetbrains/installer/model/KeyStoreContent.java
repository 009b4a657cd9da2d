/*
 * Holds a TLS server keystore uploaded as a Base64 string, together with its store password, key
 * alias and key password, and turns it into checked and usable forms. Validation decodes and loads
 * the keystore and picks the alias, falling back to "1". It then checks that a private key can be
 * read and reports each problem into a ValidationResult under the JSON field names. buildKeyStore
 * reloads the same bytes as JKS and strips every entry except the chosen alias. dumpSecureFiles
 * writes the raw bytes under the configuration directory and removes the directory of an earlier
 * private-key upload. Validation can rewrite the alias field, so a later buildKeyStore sees the
 * alias that validation resolved.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.bundle.util.tls.ServerCertStorageType;
import com.jetbrains.installer.model.blocks.BlockProperty;
import com.jetbrains.installer.validation.ValidationError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeyStoreContent extends SecureContent {
    /**
     * Keys under which the three secrets are exposed as block properties; the JSON names further
     * down are also the field keys that validation errors attach to.
     */
    private static final String BUNDLE_SECURE_KEYSTORE_ALIAS_PROPERTY    = "bundle.tls-server-cert-keystore-key-alias";
    private static final String BUNDLE_SECURE_ALIAS_PASSWORD_PROPERTY    = "bundle.tls-server-cert-keystore-key-password";
    private static final String BUNDLE_SECURE_KEYSTORE_PASSWORD_PROPERTY = "bundle.tls-server-cert-keystore-password";
    /**
     * Public field key; every error about the keystore file itself, including dump failures, is
     * reported under this name rather than under KEYSTORE_FILE.
     */
    public static final String KEYSTORE_FILE_NAME                        = "keyStoreFileName";
    private static final String KEYSTORE_FILE                            = "keyStoreFile";
    private static final String SECURE_KEYSTORE_PASSWORD_PROPERTY        = "secureKeyStorePassword";
    private static final String SECURE_KEYSTORE_ALIAS_PROPERTY           = "secureKeyStoreAlias";
    private static final String SECURE_ALIAS_PASSWORD_PROPERTY           = "aliasPassword";

    public KeyStoreContent() {
    }

    /**
     * Stores the values as given without checking them; keyStoreFile must be the Base64 text of
     * the keystore bytes, since every reader decodes it that way.
     */
    public KeyStoreContent(String keyStoreFile,
                           String keyStoreFileName,
                           String secureKeystorePassword,
                           String secureKeyStoreAlias,
                           String aliasPassword) {
        this.keyStoreFile = keyStoreFile;
        this.keyStoreFileName = keyStoreFileName;
        this.secureKeystorePassword = secureKeystorePassword;
        this.secureKeyStoreAlias = secureKeyStoreAlias;
        this.aliasPassword = aliasPassword;
    }

    @NotNull
    @Override
    public ServerCertStorageType getServerCertStorageType() {
        return ServerCertStorageType.KEYSTORE;
    }

    /**
     * Base64-encoded keystore bytes; null means nothing was uploaded and makes dumpSecureFiles do
     * nothing.
     */
    @JsonProperty(KEYSTORE_FILE)
    private String keyStoreFile;

    @JsonProperty(KEYSTORE_FILE_NAME)
    private String keyStoreFileName;

    @BlockProperty(BUNDLE_SECURE_KEYSTORE_PASSWORD_PROPERTY)
    @JsonProperty(SECURE_KEYSTORE_PASSWORD_PROPERTY)
    private String secureKeystorePassword;

    /**
     * Can be overwritten by validateKeyStore with the alias it actually found, for example "1"
     * when this was left empty.
     */
    @BlockProperty(BUNDLE_SECURE_KEYSTORE_ALIAS_PROPERTY)
    @JsonProperty(SECURE_KEYSTORE_ALIAS_PROPERTY)
    private String secureKeyStoreAlias;

    @BlockProperty(BUNDLE_SECURE_ALIAS_PASSWORD_PROPERTY)
    @JsonProperty(SECURE_ALIAS_PASSWORD_PROPERTY)
    private String aliasPassword;

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public String getKeyStoreFileName() {
        return keyStoreFileName;
    }

    public void setKeyStoreFileName(String keyStoreFileName) {
        this.keyStoreFileName = keyStoreFileName;
    }

    public String getSecureKeystorePassword() {
        return secureKeystorePassword;
    }

    public void setSecureKeystorePassword(String secureKeystorePassword) {
        this.secureKeystorePassword = secureKeystorePassword;
    }

    public String getSecureKeyStoreAlias() {
        return secureKeyStoreAlias;
    }

    public void setSecureKeyStoreAlias(String secureKeyStoreAlias) {
        this.secureKeyStoreAlias = secureKeyStoreAlias;
    }

    public String getAliasPassword() {
        return aliasPassword;
    }

    public void setAliasPassword(String aliasPassword) {
        this.aliasPassword = aliasPassword;
    }

    /**
     * Validates the current field values and returns null whenever the keystore cannot be loaded
     * or holds no certificate under the alias.
     */
    @Override
    CertificateInfo doValidate(@NotNull ValidationResult result) {
        return validateKeyStore(keyStoreFile, secureKeystorePassword, secureKeyStoreAlias, aliasPassword, result);
    }

    @Override
    public SecureContent createEmptyContent() {
        return new KeyStoreContent();
    }

    /**
     * Removes and returns the errors recorded on all five fields of this content.
     */
    private Collection<ErrorInfo> clearSecureErrors(@NotNull ValidationResult result) {
        return result.removeErrorForFields(Arrays.asList(
                KEYSTORE_FILE,
                KEYSTORE_FILE_NAME,
                SECURE_KEYSTORE_PASSWORD_PROPERTY,
                SECURE_KEYSTORE_ALIAS_PROPERTY,
                SECURE_ALIAS_PASSWORD_PROPERTY
        ));
    }

    @Override
    public Collection<ErrorInfo> clearSecureEmptyFieldsErrors(@NotNull ValidationResult result) {
        // Only a form left entirely blank, with each field null or "", has its field errors
        // dropped; if even one field is filled, all errors stay.
        if (StringUtils.isEmpty(keyStoreFile) &&
                StringUtils.isEmpty(keyStoreFileName) &&
                StringUtils.isEmpty(secureKeystorePassword) &&
                StringUtils.isEmpty(secureKeyStoreAlias) &&
                StringUtils.isEmpty(aliasPassword)) {
            return clearSecureErrors(result);
        }
        return Collections.emptySet();
    }

    @Nullable
    private KeyStoreInfo resolveKeyStoreInfo(@NotNull ValidationResult result) {
        if (StringUtils.isEmpty(keyStoreFile)) {
            result.addError(ValidationError.KEYSTORE_FILE_IS_NOT_UPLOADED.toErrorInfo(KEYSTORE_FILE_NAME));
            return null;
        }
        // The alias check runs only once a file is present, because a missing file returns at
        // once.
        if (StringUtils.isEmpty(secureKeyStoreAlias)) {
            result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(SECURE_KEYSTORE_ALIAS_PROPERTY));
        }
        // This also reacts to errors already in result, not just the alias error added above.
        if (result.hasErrors()) {
            return null;
        }
        // Null passwords become empty arrays, matching the empty-password fallback used when
        // validating.
        return new KeyStoreInfo(
                secureKeystorePassword != null ? secureKeystorePassword.toCharArray() : "".toCharArray(),
                secureKeyStoreAlias,
                aliasPassword != null ? aliasPassword.toCharArray() : "".toCharArray()
        );
    }

    private CertificateInfo validateKeyStore(
            @Nullable final String keyStoreAsString,
            @Nullable final String keyStorePassword,
            @NotNull String alias,
            @Nullable final String aliasPassword,
            @NotNull final ValidationResult result
    ) {
        // A null string means no upload and an empty string an empty file; both are reported on
        // the file-name field and end validation.
        if (keyStoreAsString == null) {
            result.addError(ValidationError.KEYSTORE_FILE_IS_NOT_UPLOADED.toErrorInfo(KEYSTORE_FILE_NAME));
            return null;
        }
        if (StringUtils.isEmpty(keyStoreAsString)) {
            result.addError(ValidationError.KEYSTORE_FILE_IS_EMPTY.toErrorInfo(KEYSTORE_FILE_NAME));
            return null;
        }
        // Decodes the uploaded text back into the raw keystore bytes.
        final byte[] keyStoreBytes = Base64.decode(keyStoreAsString);
        final InputStream keyStoreInputStream = new ByteArrayInputStream(keyStoreBytes);
        String storePassword = keyStorePassword;
        if (storePassword == null) {
            storePassword = "";
        }
        final KeyStore keyStore;
        try {
            // Loads with the platform default keystore type; a failure caused by
            // UnrecoverableKeyException is shown as a wrong store password, and any other failure
            // as an invalid file carrying the exception message.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(keyStoreInputStream, storePassword.toCharArray());
        } catch (final Exception e) {
            final ErrorInfo errorInfo;
            if (e.getCause() instanceof UnrecoverableKeyException) {
                errorInfo = ValidationError.KEYSTORE_PASSWORD_INVALID.toErrorInfo(SECURE_KEYSTORE_PASSWORD_PROPERTY);
            } else {
                errorInfo = ValidationError.KEYSTORE_FILE_INVALID.toErrorInfo(
                        Collections.singletonMap("message", e.getMessage()),
                        KEYSTORE_FILE_NAME
                );
            }
            result.addError(errorInfo);
            return null;
        }
        final X509Certificate certificate;
        try {
            // Without an alias, try the default alias "1"
            String aliasToTry = alias;
            if (StringUtils.isEmpty(aliasToTry)) {
                aliasToTry = "1";
            }
            // The cast means a non-X.509 entry throws ClassCastException, which the catch below
            // reports as an invalid file.
            certificate = (X509Certificate) keyStore.getCertificate(aliasToTry);
            if (certificate != null) {
                // Writes the resolved alias back to the field and to the local copy, so the key
                // lookup and a later buildKeyStore use it; with alias "" and a certificate under
                // "1", the field becomes "1".
                setSecureKeyStoreAlias(aliasToTry);
                alias = aliasToTry;
            }
        } catch (final Exception e) {
            result.addError(ValidationError.KEYSTORE_FILE_INVALID.toErrorInfo(
                    Collections.singletonMap("message", e.getMessage()),
                    KEYSTORE_FILE_NAME
            ));
            return null;
        }
        if (certificate == null) {
            // alias is still empty here only when the "1" fallback also found nothing, so that
            // case asks for an alias instead of reporting a missing one.
            if (StringUtils.isEmpty(alias)) {
                result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(SECURE_KEYSTORE_ALIAS_PROPERTY));
            } else {
                result.addError(ValidationError.NO_EXIST_ALIAS.toErrorInfo(SECURE_KEYSTORE_ALIAS_PROPERTY));
            }
            return null;
        }
        try {
            Key privateKey;
            // Without a key password, this first tries the store password and then an empty
            // password if that throws; an exception from the second attempt reaches the outer
            // catch as a wrong alias password.
            if (StringUtils.isEmpty(aliasPassword)) {
                try {
                    privateKey = keyStore.getKey(alias, storePassword.toCharArray());
                } catch (final Exception e) {
                    privateKey = keyStore.getKey(alias, "".toCharArray());
                }
            } else {
                privateKey = keyStore.getKey(alias, aliasPassword.toCharArray());
            }
            // The certificate was found under this alias, so null here means that entry carries no
            // key.
            if (privateKey == null) {
                result.addError(ValidationError.ALIAS_DOES_NOT_IDENTIFY_ANY_PRIVATE_KEY.toErrorInfo(
                        SECURE_KEYSTORE_ALIAS_PROPERTY));
            }
        } catch (final Exception e) {
            result.addError(ValidationError.WRONG_ALIAS_PASSWORD.toErrorInfo(SECURE_ALIAS_PASSWORD_PROPERTY));
        }
        // Key problems are recorded but do not stop certificate details from being returned;
        // getCertificateInfo receives the file-name field key along with the certificate.
        return getCertificateInfo(certificate, result, KEYSTORE_FILE_NAME);
    }

    @NotNull
    @Override
    public KeyStoreHolder buildKeyStore() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        // A fresh result is used, so only this content's own checks decide; a failed resolution
        // leaves errors in it, and they are thrown as a ValidationException.
        final ValidationResult result = new ValidationResult();
        final KeyStoreInfo keyStoreInfo = resolveKeyStoreInfo(result);
        if (keyStoreInfo == null) {
            if (!result.hasErrors()) {
                throw new IllegalStateException("Keystore info silently failed to resolve");
            }
            throw new ValidationException(result);
        }
        // Loads as JKS with the store password; failures here are not turned into validation
        // errors but leave as the declared checked exceptions.
        final KeyStore keyStore = KeyStore.getInstance("JKS");
        final InputStream stream = new ByteArrayInputStream(Base64.decode(keyStoreFile));
        keyStore.load(stream, keyStoreInfo.getPassword());
        // Collections.list copies the aliases first, so entries can be deleted inside the loop;
        // matching ignores case, so with alias "SERVER" an entry "server" is kept and "backup" is
        // removed.
        for (final String alias : Collections.list(keyStore.aliases())) {
            if (!alias.equalsIgnoreCase(keyStoreInfo.getAlias())) {
                keyStore.deleteEntry(alias);
            }
        }
        // The passwords and alias travel with the trimmed store, because this method never reads
        // the key itself.
        return new KeyStoreHolder(keyStore, keyStoreInfo);
    }

    @Override
    public void dumpSecureFiles(@NotNull WizardBackendConfig wizardBackendConfig) throws IOException {
        // Nothing is written when no keystore was uploaded.
        if (keyStoreFile != null) {
            final byte[] keystoreBytes = Base64.decode(keyStoreFile);
            final Path confDir = wizardBackendConfig.getConfDir();

            final Path fileKeystore = BundleEnvironment.getUploadKeyStorePath(confDir);
            final Path keystoreDir = fileKeystore.getParent();
            // Empties the keystore directory first so only the new upload remains, then creates
            // the directory if it does not exist yet.
            if (Files.isDirectory(keystoreDir) && Files.exists(keystoreDir)) {
                FileUtils.cleanDirectory(keystoreDir.toFile());
            }
            if (!Files.exists(keystoreDir)) {
                Files.createDirectories(keystoreDir);
            }
            // Files.write creates the file, or truncates an existing one before writing.
            Files.write(fileKeystore, keystoreBytes);

            //remove private key and cert from old run
            final Path oldPrivateKeyFile = BundleEnvironment.getUploadPrivateKeyPath(confDir);
            final Path oldPrivateKeyDir = oldPrivateKeyFile.getParent();
            // Deletes the whole directory holding the private key path, not only that one file.
            if (Files.isDirectory(oldPrivateKeyDir) && Files.exists(oldPrivateKeyDir)) {
                FileUtils.deleteDirectory(oldPrivateKeyDir.toFile());
            }
        }
    }

    @Override
    String getFieldAssociatedWithDumpSecureFilesError() {
        return KEYSTORE_FILE_NAME;
    }

    /**
     * Resolved credentials for buildKeyStore; neither password array is null, because
     * resolveKeyStoreInfo replaces null with an empty array.
     */
    static class KeyStoreInfo {
        @NotNull
        private final char[] password;

        @NotNull
        private final String alias;

        @NotNull
        private final char[] aliasPassword;

        KeyStoreInfo(
                @NotNull char[] password,
                @NotNull String alias,
                @NotNull char[] aliasPassword
        ) {
            this.password = password;
            this.alias = alias;
            this.aliasPassword = aliasPassword;
        }

        @NotNull
        char[] getPassword() {
            return password;
        }

        @NotNull
        String getAlias() {
            return alias;
        }

        @NotNull
        char[] getAliasPassword() {
            return aliasPassword;
        }
    }

}
