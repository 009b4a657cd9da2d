/*
 * Each constant holds a message template, and toErrorInfo turns it into an ErrorInfo whose code is
 * the constant's name() and whose field names the input it belongs to. The overloads differ in how
 * they build the message. One takes no parameters and keeps the template as it is. One takes the
 * caller's own text and ignores the template. One fills the template's placeholders from a map and
 * passes that map along with the error.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The wizard's validation errors. A message may name parameters in braces ("{message}"), filled in
 * from the parameters given to toErrorInfo.
 */
public enum ValidationError {
  PROPERTY_MUST_NOT_BE_EMPTY("Value must not be empty"),
  PATH_INVALID("Path is invalid: {message}"),
  PATH_MUST_BE_ABSOLUTE("Path must be absolute"),
  PATH_IS_NOT_DIRECTORY("Path is not a directory"),
  PATH_IS_NOT_WRITABLE("Directory is not writable"),
  URL_INVALID("URL is invalid: {message}"),
  URL_SCHEME_UNSUPPORTED("URL must start with http:// or https://"),
  PORT_INVALID("Port must be a number from 1 to 65535"),
  PORTS_MUST_DIFFER("Ports must differ"),
  LISTEN_ADDRESS_INVALID("Listen address is invalid: {message}"),
  LOCALE_UNSUPPORTED("Locale is not supported"),
  SECURE_CONTENT_REQUIRED("Server certificate must be provided for HTTPS"),
  EXTERNAL_HUB_NOT_PERMITTED("External Hub is not permitted"),
  HUB_IS_NOT_ACCESSIBLE("Hub is not accessible: {message}"),
  HUB_CERTIFICATE_UNTRUSTED("Hub certificate is not trusted: {message}"),
  UPGRADE_SOURCE_NOT_FOUND("Directory does not exist"),
  UPGRADE_SOURCE_IS_NOT_INSTALLATION("Directory does not contain an installation: {message}"),
  UPGRADE_SOURCE_VERSION_UNKNOWN("Version of the earlier installation is unknown"),
  UPGRADE_SOURCE_VERSION_NOT_SUPPORTED("Upgrade from version {version} is not supported; the minimal version is {minimalVersion}"),
  UPGRADE_SOURCE_NOT_SELECTED("Upgrade source is not selected"),
  OLD_UPGRADE_DATA_MUST_BE_REMOVED("Data of the detected upgrade must be removed first"),
  KEYSTORE_FILE_IS_NOT_UPLOADED("Keystore file is not uploaded"),
  KEYSTORE_FILE_IS_EMPTY("Keystore file is empty"),
  KEYSTORE_FILE_INVALID("Keystore file is invalid: {message}"),
  KEYSTORE_PASSWORD_INVALID("Keystore password is wrong"),
  KEYSTORE_FAILED_TO_GENERATE("Keystore cannot be generated: {message}"),
  NO_EXIST_ALIAS("No entry with this alias in the keystore"),
  ALIAS_DOES_NOT_IDENTIFY_ANY_PRIVATE_KEY("Alias does not identify a private key"),
  WRONG_ALIAS_PASSWORD("Alias password is wrong"),
  PRIVATE_KEY_IS_NOT_UPLOADED("Private key is not uploaded"),
  PRIVATE_KEY_INVALID("Private key is invalid: {message}"),
  PRIVATE_KEY_INVALID_NO_DETAILS("Private key is invalid"),
  PRIVATE_KEY_DECRYPTION_FAILED("Private key cannot be decrypted: {message}"),
  /**
   * The whole message is the "type" parameter; without it the text stays "{type}".
   */
  UNSUPPORTED_PRIVATE_KEY_TYPE("{type}"),
  CANNOT_GENERATE_PUBLIC_KEY_FROM_PRIVATE_KEY("Public key cannot be derived from the private key: {message}"),
  PRIVATE_KEY_AND_CERTIFICATE_SHOULD_MATCH("Private key and certificate do not match"),
  CERTIFICATE_IS_NOT_UPLOADED("Certificate is not uploaded"),
  CERTIFICATE_INVALID("Certificate is invalid: {message}"),
  /**
   * Placeholder keys are case-sensitive, so the parameter must be named exactly "NotAfter".
   */
  CERTIFICATE_EXPIRED("Certificate expired on {NotAfter}"),
  CERTIFICATE_CHAIN_INVALID("Certificate chain is invalid: {message}"),
  CERTIFICATE_AND_CERTIFICATE_CHAIN_SHOULD_MATCH("Certificate is not signed by the certificate chain"),
  SECURE_FILES_DUMP_PROCESSING_ERROR("Certificate files cannot be written: {message}"),
  STEP_IS_NOT_COMPLETED("Step is not completed");

  @NotNull
  private final String messageTemplate;

  ValidationError(@NotNull String messageTemplate) {
    this.messageTemplate = messageTemplate;
  }

  @NotNull
  public ErrorInfo toErrorInfo(@Nullable String field) {
    return toErrorInfo(Collections.<String, String>emptyMap(), field);
  }

  /**
   * With a message of the caller's own in place of the template.
   */
  @NotNull
  public ErrorInfo toErrorInfo(@NotNull String message, @Nullable String field) {
    // The error still carries this constant's name as its code, but no parameters.
    return new ErrorInfo(name(), message, Collections.<String, String>emptyMap(), field);
  }

  @NotNull
  public ErrorInfo toErrorInfo(@NotNull Map<String, String> params, @Nullable String field) {
    // Each entry replaces every occurrence of its placeholder, keys with no placeholder change
    // nothing, and placeholders without a key stay as they are. For example, {version=1.0,
    // minimalVersion=2.0} fills both places in UPGRADE_SOURCE_VERSION_NOT_SUPPORTED. A null value
    // becomes "null".
    String message = messageTemplate;
    for (Map.Entry<String, String> param : params.entrySet()) {
      message = message.replace("{" + param.getKey() + "}", String.valueOf(param.getValue()));
    }
    return new ErrorInfo(name(), message, params, field);
  }
}
