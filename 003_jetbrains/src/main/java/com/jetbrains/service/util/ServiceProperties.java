/*
 * Holds the string keys and ids shared across the service code as public constants, so callers
 * refer to a property by constant rather than by spelling. Most are fixed literals; four take
 * their value from BundleProperty entries when the class initializes, so they match the names
 * those entries report. The class has no state or methods beyond these fields.
 */
package com.jetbrains.service.util;

public class ServiceProperties {
    public static final String CONTEXT_PROPERTY = "context";
    /**
     * Because these four values come from a method call rather than a literal, they are not
     * compile-time constants and cannot be used as switch case labels or annotation values.
     */
    public static final String DATA_DIR_PROPERTY = BundleProperty.DATA_DIR.getName();
    public static final String BACKUPS_DIR_PROPERTY = BundleProperty.BACKUPS_DIR.getName();
    public static final String LOGS_DIR_PROPERTY = BundleProperty.LOGS_DIR.getName();
    public static final String TEMP_DIR_PROPERTY = BundleProperty.TEMP_DIR.getName();
    /**
     * The stored key differs from the constant name, so code or files using the literal must be
     * searched for "service-folder-in-bundle".
     */
    public static final String SERVICE_HOME_PROPERTY = "service-folder-in-bundle";
    public static final String SERVICE_VERSION_PROPERTY = "version";
    public static final String SERVICE_PREVIOUSLY_STARTED_VERSION_PROPERTY = "previously-started-version";
    public static final String SERVICE_MANUFACTURER_PROPERTY = "manufacturer";
    public static final String SERVICE_ID_PROPERTY = "id";
    public static final String HOST_PROPERTY = "host";
    public static final String PORT_PROPERTY = "port";
    public static final String LISTEN_PROPERTY = "listen";
    public static final String BASEURL_PROPERTY = "base-url";
    /**
     * These two prefixes, like HUB_CONFIG_PREFIX and UPGRADE_PROPERTY_PREFIX below, carry no
     * trailing separator.
     */
    public static final String BUNDLE_PREFIX = "bundle";
    public static final String SERVICE_PREFIX = "service";
    public static final String BUNDLED_IN_TOKEN = "bundledin";
    public static final String DISABLE_ACCESS_LOG = "disable-access-log";
    /**
     * Service ids are not all spelled alike: camelCase ("bundleProcess", "adminService"), plain
     * words ("hub") and hyphenated ("bundle-hub-configurator") all appear, so match the exact
     * literal when comparing ids.
     */
    public static final String HUB_SERVICE_ID = "hub";
    public static final String BUNDLED_PROCESS_SERVICE_ID = "bundleProcess";
    public static final String CONFIGURATION_WIZARD_SERVICE_ID = "configurationWizard";
    public static final String ADMIN_SERVICE_ID = "adminService";
    public static final String STARTING_PAGE_SERVICE_ID = "startingPage";
    public static final String BUNDLE_HUB_CONFIGURATOR_SERVICE_ID = "bundle-hub-configurator";
    /**
     * BUNDLE_BACKEND_SERVICE is grouped with the ids but lacks the _SERVICE_ID suffix its
     * neighbours use.
     */
    public static final String BUNDLE_BACKEND_SERVICE = "bundleBackend";
    /**
     * Keys in this run share the "hub-" prefix; secret, secret hash and secret salt are three
     * separate keys, so setting one does not set the others.
     */
    public static final String HUB_SERVICE_ID_PROPERTY = "hub-service-id";
    public static final String HUB_SERVICE_SECRET_PROPERTY = "hub-service-secret";
    public static final String HUB_SERVICE_SECRET_HASH_PROPERTY = "hub-service-secret-hash";
    public static final String HUB_SERVICE_SECRET_SALT_PROPERTY = "hub-service-secret-salt";
    public static final String HUB_SERVICE_NAME_PROPERTY = "hub-service-name";
    public static final String HUB_ADMIN_USER_ID_PROPERTY = "hub-admin-uuid";
    public static final String HUB_URL_PROPERTY = "hub-url";
    public static final String HUB_SERVICE_BELONGS_TO_PROPERTY = "hub-service-belongs-to";
    public static final String HUB_ADDITIONAL_REDIRECT_PROPERTY = "hub-additional-redirectUris";
    public static final String HUB_SERVICE_APPLICATION_NAME_PROPERTY = "hub-service-application-name";
    public static final String HUB_RESET = "hub-reset";
    public static final String HUB_VERIFIED_SERVICE_IDS_PROPERTY = "hub-verified-service-ids";
    public static final String HUB_HOST_SERVICE_ID = "hub-host-service-id";
    public static final String BUNDLED_SERVICE_ADDITIONAL_CLASSPATH = "additional-web-app-classpath";
    public static final String OVERRIDDEN_WEB_XML_PATH = "overridden-web-xml-path";
    /**
     * These product keys use dots instead of hyphens, as does BUNDLE_VERSION_PROPERTY; the double
     * space before the first literal has no effect on its value.
     */
    public static final String BUNDLE_PRODUCT_MANUFACTURER_PROPERTY =  "bundle.product.manufacturer";
    public static final String BUNDLE_PRODUCT_NAME_PROPERTY = "bundle.product.name";
    public static final String BUNDLE_PRODUCT_VERSION_PROPERTY = "bundle.product.version";
    public static final String BUNDLE_PRODUCT_BUILD_PROPERTY = "bundle.product.build";
    public static final String BUNDLE_PRODUCT_PRESENTATION_NAME_PROPERTY = "bundle.product.presentation_name";
    public static final String BEFORE_START_SERVICE_CALLBACK = "before-start-callback-class";
    public static final String AFTER_START_SERVICE_CALLBACK = "after-start-callback-class";
    public static final String STATUS_PAGE_CONTEXT_PATH_PROPERTY = "status-page-context-path";
    public static final String IS_PARENT_FIRST_CLASS_LOADING = "is-parent-first-class-loading";
    public static final String INTERNAL_SERVICE_PROPERTY = "is-internal-service";
    public static final String PRESENTATION_SERVICE_NAME_PROPERTY = "presentation-service-name";
    public static final String IS_ANNOTATION_BASED_PROPERTY = "is-annotation-based";
    public static final String IS_WEB_APP_PROPERTY = "is-web-app";
    public static final String BUNDLE_VERSION_PROPERTY = "bundle.version";
    public static final String LICENSE_USER_NAME_PROPERTY = "license-user-name";
    public static final String LICENSE_KEY_PROPERTY = "license-key";
    public static final String BUNDLE_HUB_SERVICE_ID = "bundle-hub-service-id";
    public static final String BUNDLE_HUB_SERVICE_SECRET = "bundle-hub-service-secret";
    /**
     * HUB_CONFIG_PREFIX uses an underscore, not a hyphen, unlike the hyphenated keys around it.
     */
    public static final String HUB_CONFIG_PREFIX = "hub_config";
    public static final String UPGRADE_PROPERTY_PREFIX = "upgrade";
    public static final String IS_DEBUG_MODE_PROPERTY = "is-debug-mode";

    /**
     * The gzip group keeps one "gzip-" prefix with paired included and excluded keys for mime
     * types, methods, paths and agent patterns, so each filter kind has one key of each.
     */
    public static final String GZIP_ENABLE = "gzip-enable";
    public static final String GZIP_INCLUDED_MIME_TYPES = "gzip-included-mime-types";
    public static final String GZIP_EXCLUDED_MIME_TYPES = "gzip-excluded-mime-types";
    public static final String GZIP_INCLUDED_METHODS = "gzip-included-methods";
    public static final String GZIP_EXCLUDED_METHODS = "gzip-excluded-methods";
    public static final String GZIP_INCLUDED_PATHS = "gzip-included-paths";
    public static final String GZIP_EXCLUDED_PATHS = "gzip-excluded-paths";
    public static final String GZIP_INCLUDED_AGENT_PATTERNS = "gzip-included-agent-patterns";
    public static final String GZIP_EXCLUDED_AGENT_PATTERNS = "gzip-excluded-agent-patterns";
    public static final String GZIP_CHECK_EXISTS = "gzip-check-exists";
    public static final String GZIP_MIN_SIZE = "gzip-min-size";
    public static final String GZIP_COMPRESSION_LEVEL = "gzip-compression-level";
    public static final String GZIP_SYNC_FLUSH = "gzip-sync-flush";
}
