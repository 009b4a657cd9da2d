/*
 * Holds the string keys under which the configuration wizard and installer pass settings. These
 * cover output location, redirection target, auth token, product identity and versions, license
 * data, hub credentials, keystore, help links, paths and default ports. Every member is a public
 * static final String literal. The values are therefore compile-time constants inlined into
 * referencing code, so changing one means recompiling every user and updating whatever sets the
 * old key. Most PARAMETER keys carry a jetbrains.bundle prefix, while several PROPERTY keys use
 * short unprefixed names.
 */
package com.jetbrains.service.util.wizard;

public class WizardInitParameters {
  public static final String OUTPUT_PATH_PARAMETER = "jetbrains.installer.output";

  /**
   * Paired with the context key on the next line. The redirection target's URL and its context are
   * read from two separate keys.
   */
  public static final String SERVICE_FOR_REDIRECTION_URL_PARAMETER = "jetbrains.bundle.wizard.service_for_redirection.url";
  public static final String SERVICE_FOR_REDIRECTION_CONTEXT_PARAMETER = "jetbrains.bundle.wizard.service_for_redirection.context";
  /**
   * Paired with the storage key on the next line, which is a separate setting from the token value
   * itself.
   */
  public static final String AUTH_TOKEN_PARAMETER = "jetbrains.bundle.wizard.auth.token";
  public static final String AUTH_TOKEN_STORAGE_PARAMETER = "jetbrains.bundle.wizard.auth.token.storage";

  //TODO in case of several such params, must be defined via common mechanism
  public static final String SERVICE_FOR_REDIRECTION_DEPENDS_ON_PORT_PARAMETER
    = "jetbrains.bundle.wizard.service_for_redirection.depends_on_bundle_port";
  public static final String WIZARD_BASE_URL_PARAMETER = "jetbrains.bundle.wizard.base_url";

  public static final String INSTALLATION_USER_PARAMETER = "jetbrains.bundle.wizard.installation.user";

  public static final String LOCALES_PARAMETER = "jetbrains.bundle.wizard.locales";
  public static final String PRODUCT_NAME_PARAMETER = "jetbrains.bundle.product.name";
  public static final String PRODUCT_UPGRADE_MINIMAL_VERSION_PARAMETER = "jetbrains.bundle.product.upgrade.minimal.version";
  public static final String PRODUCT_FULL_VERSION_PARAMETER = "jetbrains.bundle.wizard.product.full_version";
  public static final String INSTALLATION_DIRECTORY_PARAMETER = "jetbrains.bundle.wizard.installation.directory";
  public static final String INSTALLATION_TYPE_PARAMETER = "jetbrains.bundle.wizard.installation.type";
  /**
   * Unlike its neighbours, this name has no PARAMETER suffix, although its value shares the
   * jetbrains.bundle.wizard prefix.
   */
  public static final String PRODUCT_SCRIPT_PATH = "jetbrains.bundle.wizard.product.script.path";
  public static final String PRODUCT_PREVIOUS_FULL_VERSION_PARAMETER = "jetbrains.bundle.wizard.product.previous_full_version";
  public static final String PRODUCT_PRESENTATION_NAME_PARAMETER = "jetbrains.bundle.wizard.product.presentation_name";


  public static final String PRODUCT_MANUFACTURER_PARAMETER = "jetbrains.bundle.product.manufacturer";

  /**
   * A different key from UPGRADE_DETECTED_PROPERTY further down. The two strings must not be
   * confused when reading or writing either flag.
   */
  public static final String UPGRADE_AVAILABLE_PARAMETER = "jetbrains.bundle.wizard.upgrade_available";

  public static final String EXTERNAL_HUB_PERMITTED_PARAMETER = "jetbrains.bundle.wizard.external_hub_permitted";

  public static final String LISTEN_ADDRESS_IS_EDITABLE = "jetbrains.bundle.listen_address.is_editable";

  /**
   * The hub service id and secret are looked up under two separate keys that belong together as
   * one credential pair.
   */
  public static final String BUNDLE_HUB_SERVICE_ID = "jetbrains.bundle.hub-service-id";
  public static final String BUNDLE_HUB_SERVICE_SECRET = "jetbrains.bundle.hub-service-secret";

  public static final String LICENSE_AGREEMENT_PATH_PROPERTY = "license.agreement.path";
  public static final String LICENSE_AGREEMENT_PRODUCT_NAME_PROPERTY = "license.agreement.product.name";

  /**
   * Unlike most PARAMETER keys, these use hyphenated names without any prefix, so a lookup must
   * use exactly this text.
   */
  public static final String LICENSE_USER_NAME_PROPERTY = "license-user-name";
  public static final String LICENSE_KEY_PROPERTY = "license-key";

  /**
   * The product version is split across three keys, one each for the major number, minor number
   * and build number.
   */
  public static final String PRODUCT_MAJOR_VERSION_PROPERTY = "product-major-version";
  public static final String PRODUCT_MINOR_VERSION_PROPERTY = "product-minor-version";
  public static final String PRODUCT_BUILD_NUMBER_PROPERTY = "product-build-number";

  public static final String UPGRADE_DETECTED_PROPERTY = "jetbrains.bundle.wizard.upgrade_detected";

  public static final String HUB_CONFIGURATOR_CONFIG_FILE_PARAMETER = "jetbrains.bundle.wizard.hub-configurator-config-file";
  /**
   * Differs from the key above in wording as well as suffix, since it drops hub-. Neither key can
   * be derived from the other.
   */
  public static final String HUB_CONFIGURATOR_CONFIG_FILE_IN_BACKUP_PARAMETER =
    "jetbrains.bundle.wizard.configurator-config-file-in-backup";

  /**
   * The keystore path and its password are read from two separate keys.
   */
  public static final String BUNDLE_ADDITIONAL_KEYSTORE_PATH_PARAMETER = "jetbrains.bundle.additional-keystore-path";
  public static final String BUNDLE_ADDITIONAL_KEYSTORE_PASSWORD_PARAMETER = "jetbrains.bundle.additional-keystore-store-password";

  public static final String BUNDLE_UPGRADE_HELP_LINK_PARAMETER = "jetbrains.bundle.upgrade.help-link";
  public static final String BUNDLE_WHATS_NEW_PAGE_LINK_PARAMETER = "jetbrains.bundle.whats-new-page-link";
  public static final String BUNDLE_TLS_FILES_GENERATION_PAGE_LINK = "jetbrains.bundle.tls-files-generation-help-page-link";

  /**
   * Jvm property: a string value defines the location of the default bundle external upgrader source
   */

  public static final String DEFAULT_UPGRADE_SOURCE_LOCATION_PARAMETER = "jetbrains.bundle.upgrade.default-location";

  /**
   * Jvm property: a string value (comma-separated) defines enabled bundle product services (e.g., hub,upsource)
   */
  public static final String ENABLED_PRODUCT_SERVICES_PARAMETER = "jetbrains.bundle.enabled.product.services";

  /**
   * Configuration and log locations are separate keys, so each path can be supplied independently.
   */
  public static final String BUNDLE_CONF_PATH_PARAMETER = "jetbrains.bundle.conf-path";
  public static final String BUNDLE_LOGS_PATH_PARAMETER = "jetbrains.bundle.logs-path";

  /**
   * These constants are option names, not port numbers. The ports themselves are the values stored
   * under these keys.
   */
  public static final String DEFAULT_NON_SECURE_PORT = "jetbrains.bundle.default-non-secure-port";
  public static final String DEFAULT_SECURE_PORT = "jetbrains.bundle.default-secure-port";

  /**
   * Jvm property: FORCE_WARNING_ON_INVALID_BASE_URL_FLAG, when enabled we skip security check
   * allowing some valid but not secure base URLs
   */
  public static final String FORCE_WARNING_ON_INVALID_BASE_URL_FLAG = "jetbrains.bundle.force-warning-on-invalid-base-url";

  /**
   * If this flag is enabled, Configurator and Configuration wizard should perform actions related to
   * TLS handling and service properties handling. If disabled, the started hub keeps its previous behaviour.
   */
  public static final String HTTPS_FEATURE_FLAG = "jetbrains.bundle.https-feature-flag";
}
