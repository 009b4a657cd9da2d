/*
 * Holds an uploaded PEM private key, its optional passphrase, a certificate and an optional
 * certificate chain as strings, and turns them into validation errors, an in-memory key store, or
 * files on disk. Validation parses each input and records every problem in the caller's
 * ValidationResult instead of throwing, so one pass can report errors on several fields. When both
 * key and certificate parse, it checks that they form a pair and that the chain's first
 * certificate signed the certificate. The key store builder and the file dump are separate entry
 * points, and each repeats its own presence check rather than relying on an earlier validation.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.bundle.util.tls.KeyStoreGenerationException;
import com.jetbrains.bundle.util.tls.KeyStoreGenerator;
import com.jetbrains.bundle.util.tls.PemPrivateKeyLoader;
import com.jetbrains.bundle.util.tls.PrivateKeyDecryptionException;
import com.jetbrains.bundle.util.tls.ServerCertStorageType;
import com.jetbrains.installer.model.blocks.BlockProperty;

import static com.jetbrains.installer.validation.ValidationError.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The field-name constants are used both as JSON property names and as the field identifiers
 * attached to each ErrorInfo, so renaming one changes both the wire format and which form field an
 * error points to.
 */
public class KeyCertContent extends SecureContent {
  private static final String BUNDLE_PRIVATE_KEY_PASSPHRASE_PROPERTY = "bundle.tls-server-cert-private-key-passphrase";
  public static final String PRIVATE_KEY = "privateKey";
  private static final String PRIVATE_KEY_PASSPHRASE = "privateKeyPassphrase";
  public static final String CERTIFICATE = "certificate";
  public static final String CERTIFICATE_CHAIN = "certificateChain";

  @JsonProperty(PRIVATE_KEY)
  private String privateKey;

  /**
   * The passphrase is the only optional secret for the key; null or blank means the key is
   * expected to be unencrypted.
   */
  @JsonProperty(PRIVATE_KEY_PASSPHRASE)
  @BlockProperty(BUNDLE_PRIVATE_KEY_PASSPHRASE_PROPERTY)
  private String passphrase;

  @JsonProperty(CERTIFICATE)
  private String certificate;

  @JsonProperty(CERTIFICATE_CHAIN)
  private String certificateChain;

  @NotNull
  @Override
  public ServerCertStorageType getServerCertStorageType() {
    return ServerCertStorageType.PRIVATE_KEY_AND_CERT;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public String getCertificate() {
    return certificate;
  }

  public void setCertificate(String certificate) {
    this.certificate = certificate;
  }

  public String getCertificateChain() {
    return certificateChain;
  }

  public void setCertificateChain(String certificateChain) {
    this.certificateChain = certificateChain;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  /**
   * All checks write into the shared result. The returned CertificateInfo is null when the key or
   * certificate is missing, and otherwise comes from the certificate as parsed, even if validation
   * found errors.
   */
  @Override
  CertificateInfo doValidate(@NotNull ValidationResult result) {
    return validPrivateKeyAndCertificate(
        privateKey,
        passphrase,
        certificate,
        certificateChain,
        result
    );
  }

  @Override
  public SecureContent createEmptyContent() {
    return new KeyCertContent();
  }

  /**
   * Errors on the four fields are dropped only when every one of them is empty, which treats a
   * wholly blank form as "nothing uploaded" rather than invalid. If even one field has text, for
   * example only a passphrase, nothing is removed and an empty set is returned.
   */
  @Override
  public Collection<ErrorInfo> clearSecureEmptyFieldsErrors(@NotNull ValidationResult result) {
    if (      StringUtils.isEmpty(privateKey)
           && StringUtils.isEmpty(certificate)
           && StringUtils.isEmpty(certificateChain)
           && StringUtils.isEmpty(passphrase))
    {
      return result.removeErrorForFields(Arrays.asList(
          PRIVATE_KEY,
          CERTIFICATE,
          CERTIFICATE_CHAIN,
          PRIVATE_KEY_PASSPHRASE));
    }

    return Collections.emptySet();
  }

  /**
   * Both missing-input errors are collected before throwing, so a request lacking both key and
   * certificate gets two errors in one ValidationException rather than one at a time.
   */
  @NotNull
  @Override
  public KeyStoreHolder buildKeyStore() {
    ValidationResult result = new ValidationResult();
    if (StringUtils.isEmpty(privateKey)) {
      result.addError(PRIVATE_KEY_IS_NOT_UPLOADED.toErrorInfo(PRIVATE_KEY));
    }
    if (StringUtils.isEmpty(certificate)) {
      result.addError(CERTIFICATE_IS_NOT_UPLOADED.toErrorInfo(CERTIFICATE));
    }
    if (result.hasErrors()) {
      throw new ValidationException(result);
    }
    return buildKeyStore(privateKey, passphrase, certificate, certificateChain);
  }

  /**
   * The guard is a null check only, so empty strings still reach the dump and are written as empty
   * files.
   */
  @Override
  public void dumpSecureFiles(@NotNull WizardBackendConfig wizardBackendConfig) throws IOException {
    if (privateKey != null && certificate != null) {
      dumpPrivateKeyAndCert(wizardBackendConfig, privateKey, certificate, certificateChain);
    }
  }

  /**
   * Any failure while dumping files is reported against the private key field, whichever file
   * caused it.
   */
  @Override
  String getFieldAssociatedWithDumpSecureFilesError() {
    return PRIVATE_KEY;
  }

  private CertificateInfo validPrivateKeyAndCertificate(
      String privateKey,
      String privateKeyPassphrase,
      String certificate,
      String certificateChain,
      @NotNull ValidationResult result
  )
  {
    // An early return here skips all parsing, so a missing certificate hides any problem with the
    // key until the certificate is supplied.
    if (StringUtils.isEmpty(privateKey) || StringUtils.isEmpty(certificate)) {
      if (StringUtils.isEmpty(privateKey)) {
        result.addError(PRIVATE_KEY_IS_NOT_UPLOADED.toErrorInfo(PRIVATE_KEY));
      }
      if (StringUtils.isEmpty(certificate)) {
        result.addError(CERTIFICATE_IS_NOT_UPLOADED.toErrorInfo(CERTIFICATE));
      }
      return null;
    }

    byte[] privateKeyBytes = privateKey.getBytes();
    byte[] certificateBytes = certificate.getBytes();

    // The key and certificate are parsed independently, so a broken key does not stop certificate
    // errors from being reported in the same pass.
    PrivateKey privateKeyToValidate = validatePrivateKey(privateKeyBytes,
                                                         privateKeyPassphrase,
                                                         result);
    X509Certificate certificateToValidate = validateCertificate(certificateBytes, false, result);
    X509Certificate certificateChainToValidate = null;
    // A null or empty chain is skipped; the chain is optional and its absence is not an error.
    if (!StringUtils.isEmpty(certificateChain)) {
        byte[] certificateChainBytes = certificateChain.getBytes();
        certificateChainToValidate = validateCertificate(certificateChainBytes, true, result);
    }

    // The match and chain-signature checks need both parsed objects. An expired or not-yet-valid
    // certificate is still returned by validateCertificate, so it is still compared with the key.
    if (certificateToValidate != null && privateKeyToValidate != null) {
      validateEquivalentKeyAndCertificate(
          privateKeyToValidate, certificateToValidate, certificateChainToValidate, result);
    }

    return getCertificateInfo(certificateToValidate, result, CERTIFICATE);
  }

  @Nullable
  private PrivateKey validatePrivateKey(
      @NotNull byte[] privateKeyBytes,
      @Nullable String passphrase,
      @NotNull ValidationResult result
  ) {
    PrivateKey privateKey = null;
    try {
      // Returns null from load without throwing in some cases, which is reported as an invalid key
      // without details.
      PemPrivateKeyLoader pemPrivateKeyLoader = new PemPrivateKeyLoader(privateKeyBytes, passphrase);
      privateKey = pemPrivateKeyLoader.load();

      if (privateKey == null) {
          result.addError(PRIVATE_KEY_INVALID_NO_DETAILS.toErrorInfo(PRIVATE_KEY));
      }

    } catch (PrivateKeyDecryptionException e) {
      // A decryption failure with a null or whitespace-only passphrase is reported on both the
      // passphrase and key fields, so the form highlights where the missing input belongs.
      if (passphrase == null || passphrase.trim().length() == 0) {
        String errorMessage = "Passphrase for private key is not defined";
        result.addError(PRIVATE_KEY_DECRYPTION_FAILED.toErrorInfo(Collections.singletonMap("message", errorMessage),
                                                                  PRIVATE_KEY_PASSPHRASE));
        result.addError(PRIVATE_KEY_DECRYPTION_FAILED.toErrorInfo(Collections.singletonMap("message", errorMessage),
                                                                  PRIVATE_KEY));
      } else {
        // With a non-blank passphrase the message comes from the exception's cause, and only the
        // key field is flagged.
        result.addError(PRIVATE_KEY_DECRYPTION_FAILED.toErrorInfo(Collections.singletonMap("message",
                                                                                           e.getCause().getMessage()),
                                                                  PRIVATE_KEY));
      }
    } catch (Exception e) {
      // Any other failure, such as text that is not a PEM key, becomes a generic invalid-key error
      // carrying the exception message.
      result.addError(PRIVATE_KEY_INVALID.toErrorInfo(Collections.singletonMap("message",
                                                                               e.getMessage()),
                                                      PRIVATE_KEY));
    }

    return privateKey;
  }

  @Nullable
  private X509Certificate validateCertificate(
      @NotNull byte[] certificateBytes,
      boolean isChain,
      @NotNull ValidationResult result
  ) {
    X509Certificate certificate = null;
    try {
      CertificateFactory fact = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateBytes);
      // generateCertificate reads one certificate from the stream, so for a chain only its first
      // certificate is parsed and later ones are ignored here.
      certificate = (X509Certificate) fact.generateCertificate(inputStream);
      // checkValidity runs against the current time and throws after the certificate is assigned,
      // which is why the catch blocks below can still see and return it.
      certificate.checkValidity();
    } catch (CertificateExpiredException e) {
      // An expired leaf certificate gets a dedicated error showing its NotAfter date, formatted
      // like "3 Mar 2030 12:00 UTC". An expired chain certificate falls through to the generic
      // chain-invalid error.
      if (certificate != null && !isChain) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm z");
        result.addError(CERTIFICATE_EXPIRED.toErrorInfo(
            Collections.singletonMap("NotAfter", dateFormat.format(certificate.getNotAfter())),
            CERTIFICATE
        ));
      } else {
        addCertificateInvalidError(isChain, result, e);
      }
    } catch (Exception e) {
      addCertificateInvalidError(isChain, result, e);
    }
    // May return a certificate that failed checkValidity, such as a not-yet-valid one, with an
    // error already recorded.
    return certificate;
  }

  /**
   * Routes the error to the chain field or the certificate field, so the form marks the input that
   * actually failed.
   */
  private void addCertificateInvalidError(boolean isChain, @NotNull ValidationResult result, Exception e) {
    if (!isChain) {
      result.addError(CERTIFICATE_INVALID.toErrorInfo(
              Collections.singletonMap("message", e.getMessage()), CERTIFICATE
      ));
    } else {
      result.addError(CERTIFICATE_CHAIN_INVALID.toErrorInfo(
              Collections.singletonMap("message", e.getMessage()), CERTIFICATE_CHAIN
      ));
    }
  }

  /**
   * Picks a pairing test by private key type. It adds both match errors on a mismatch, then checks
   * the chain signature independently of the match result.
   */
  private void validateEquivalentKeyAndCertificate(
      @NotNull PrivateKey privateKeyToValidate,
      @NotNull X509Certificate certificateToValidate,
      @Nullable X509Certificate certificateChainToValidate,
      @NotNull ValidationResult result
  ) {
    boolean doesPrivateKeyMatchCert;
    PublicKey publicKeyFromCert = certificateToValidate.getPublicKey();
    if (privateKeyToValidate instanceof RSAPrivateCrtKey) {
      try {
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)privateKeyToValidate;
        // An RSA CRT private key carries the modulus and public exponent, so the matching public
        // key can be rebuilt exactly and compared with the certificate's key using equals.
        KeySpec keySpec = new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent());
        PublicKey publicKeyDerivedFromPrivateKey = KeyFactory.getInstance("RSA")
            .generatePublic(keySpec);
        doesPrivateKeyMatchCert = publicKeyFromCert.equals(publicKeyDerivedFromPrivateKey);
      } catch (Exception e) {
        result.addError(CANNOT_GENERATE_PUBLIC_KEY_FROM_PRIVATE_KEY
            .toErrorInfo(Collections.singletonMap("message", e.getMessage()), PRIVATE_KEY));
        return;
      }
    } else if (privateKeyToValidate instanceof DSAPrivateKey) {
      // Worked example of the test below with toy numbers: p = 23, g = 5, x = 6 gives 5^6 mod 23 =
      // 15625 mod 23 = 8, so the certificate's y must equal 8.
      DSAPrivateKey privateKey = (DSAPrivateKey)privateKeyToValidate;
      // For DSA and EC, a match means the certificate's public key has the same type and the same
      // domain parameters as the private key, and its value corresponds to the private key.
      doesPrivateKeyMatchCert = publicKeyFromCert instanceof DSAPublicKey
           && areDsaParamsEqual(((DSAPublicKey)publicKeyFromCert).getParams(), privateKey.getParams())
           && privateKey.getParams().getG().modPow(privateKey.getX(), privateKey.getParams().getP())
               .equals(((DSAPublicKey)publicKeyFromCert).getY());
    } else if (privateKeyToValidate instanceof ECPrivateKey) {
      ECPrivateKey privateKey = (ECPrivateKey)privateKeyToValidate;
      // EC public points cannot be compared this way without curve arithmetic, so after the
      // parameter check the pair is proven by a sign-then-verify round trip.
      doesPrivateKeyMatchCert = publicKeyFromCert instanceof ECPublicKey
           && areEcParamsEqual(((ECPublicKey)publicKeyFromCert).getParams(), privateKey.getParams())
           && canVerifyWithPublicKey(privateKey, publicKeyFromCert, "SHA256withECDSA");
    } else {
      // Only RSA CRT, DSA and EC keys are handled; any other type returns here without any match
      // or chain check.
      result.addError(UNSUPPORTED_PRIVATE_KEY_TYPE.toErrorInfo(Collections.singletonMap("type",
                                                                                        "Unsupported private key type: "
                                                                                            + privateKeyToValidate.getClass().getName()),
                                                                                        PRIVATE_KEY));
      return;
    }
    if (!doesPrivateKeyMatchCert) {
      result.addError(PRIVATE_KEY_AND_CERTIFICATE_SHOULD_MATCH.toErrorInfo(PRIVATE_KEY));
      result.addError(PRIVATE_KEY_AND_CERTIFICATE_SHOULD_MATCH.toErrorInfo(CERTIFICATE));
    }
    if (certificateChainToValidate != null) {
      try {
        // Passes only if the certificate's signature verifies with the public key of the chain's
        // first certificate; that issuer's own trust is not examined.
        certificateToValidate.verify(certificateChainToValidate.getPublicKey());
      } catch (Exception e) {
        result.addError(CERTIFICATE_AND_CERTIFICATE_CHAIN_SHOULD_MATCH.toErrorInfo(CERTIFICATE));
        result.addError(CERTIFICATE_AND_CERTIFICATE_CHAIN_SHOULD_MATCH.toErrorInfo(CERTIFICATE_CHAIN));
      }
    }
  }

  /**
   * Compares by value because the two parameter objects come from different sources and are not
   * expected to be the same instance.
   */
  private boolean areDsaParamsEqual(@NotNull DSAParams one, @NotNull DSAParams another) {
    return Objects.equals(one.getP(), another.getP())
           && Objects.equals(one.getQ(), another.getQ())
           && Objects.equals(one.getG(), another.getG());
  }

  /**
   * All four components must match; the same curve with a different generator or order counts as
   * different parameters.
   */
  private boolean areEcParamsEqual(@NotNull ECParameterSpec one, @NotNull ECParameterSpec another) {
      return (Objects.equals(one.getCofactor(),
                             another.getCofactor())
              && Objects.equals(one.getCurve(), another.getCurve())
              && Objects.equals(one.getGenerator(), another.getGenerator())
              && Objects.equals(one.getOrder(), another.getOrder()));
  }

  /**
   * Any exception, including an unknown algorithm or a key the signer rejects, yields false, which
   * the caller reports as a mismatch rather than a separate error.
   */
  private static boolean canVerifyWithPublicKey(
      @NotNull PrivateKey privateKey, @NotNull PublicKey publicKey, @NotNull String algorithm) {
    try {
      // The signed bytes are fixed and arbitrary; only whether the signature verifies matters.
      byte[] data = "key-pair-consistency".getBytes();
      Signature signer = Signature.getInstance(algorithm);
      signer.initSign(privateKey);
      signer.update(data);
      byte[] signature = signer.sign();
      Signature verifier = Signature.getInstance(algorithm);
      verifier.initVerify(publicKey);
      verifier.update(data);
      return verifier.verify(signature);
    } catch (Exception e) {
      return false;
    }
  }

  @NotNull
  private KeyStoreHolder buildKeyStore(
      @NotNull String privateKey,
      @Nullable String privateKeyPassphrase,
      @NotNull String certificate,
      @Nullable String certificateChain) {

    // The same fixed password protects both the store and the key entry, and is passed twice to
    // KeyStoreInfo below so that readers of the holder can open both.
    String keystorePassword = "password";
    String keyAlias = "alias";
    KeyStore keyStore;

    try {
      Path outputKeyStorePath = Paths.get("notExistingPathForValidationEndpointCase");
      // An empty chain string is turned into null so the generator sees "no chain" rather than
      // zero bytes.
      keyStore = KeyStoreGenerator.generate(
              outputKeyStorePath,
              keystorePassword,
              keyAlias,
              privateKey.getBytes(),
              privateKeyPassphrase,
              certificate.getBytes(),
              certificateChain == null || certificateChain.length() == 0 ? null : certificateChain.getBytes()
      );
    } catch (KeyStoreGenerationException e) {
      // Generation failures are rethrown as a ValidationException with the error on the private
      // key field, matching how other entry points report problems.
      LOG.debug("Keystore generation error", e);
      ValidationResult result = new ValidationResult();
      result.addError(KEYSTORE_FAILED_TO_GENERATE.toErrorInfo(Collections.singletonMap("message",
                                                                                       e.getMessage()), PRIVATE_KEY));
      throw new ValidationException(result);
    }
    return new KeyStoreHolder( keyStore,
            new KeyStoreContent.KeyStoreInfo(keystorePassword.toCharArray(),
                    keyAlias, keystorePassword.toCharArray()));
  }

  private void dumpPrivateKeyAndCert(
      @NotNull WizardBackendConfig wizardBackendConfig,
      @NotNull String privateKey,
      @NotNull String certificate,
      @Nullable String certificateChain
  ) throws IOException {
    Path filePrivateKey = BundleEnvironment.getUploadPrivateKeyPath(wizardBackendConfig.getConfDir());
    Path fileCertificate = BundleEnvironment.getUploadCertificatePath(wizardBackendConfig.getConfDir());
    Path fileCertificateChain = BundleEnvironment.getUploadCertificateChainPath(wizardBackendConfig.getConfDir());
    // The key, certificate and chain are assumed to share the private key's parent directory, and
    // only that directory is created and cleared.
    Path privateKeyAndCertDir = filePrivateKey.getParent();

    // clean directory if we dump new cert and private key
    if (Files.isDirectory(privateKeyAndCertDir) && Files.exists(privateKeyAndCertDir)) {
      // Clearing before writing matters: if a new upload has no chain, a chain file from an
      // earlier upload would otherwise stay beside the new key and certificate.
      FileUtils.cleanDirectory(privateKeyAndCertDir.toFile());
    }

    if (!Files.exists(privateKeyAndCertDir)) {
      Files.createDirectories(privateKeyAndCertDir);
    }
    Files.write(filePrivateKey, privateKey.getBytes());
    Files.write(fileCertificate, certificate.getBytes());
    // The chain file is written only when the chain has text, so an absent chain leaves no file
    // after the clean-up above.
    if (StringUtils.isNotEmpty(certificateChain)) {
      Files.write(fileCertificateChain, certificateChain.getBytes());
    }

    // Once key and certificate files are in place, the directory of any previously uploaded key
    // store is deleted. This leaves the upload written here as the only one on disk.
    Path oldKeyStoreFile = BundleEnvironment.getUploadKeyStorePath(wizardBackendConfig.getConfDir());
    Path oldKeyStoreDir = oldKeyStoreFile.getParent();
    if (Files.isDirectory(oldKeyStoreDir) && Files.exists(oldKeyStoreDir)) {
      FileUtils.deleteDirectory(oldKeyStoreDir.toFile());
    }
  }
}
