/*
 * Lists the known bundle settings by short name and turns them into full "bundle."-prefixed keys.
 * A static map from short name to constant lets lookups accept either form. The nested
 * PropertyPart builds and recognises per-service keys, each made of a part plus a service id, such
 * as a disable flag or a port base. isBundleProperty treats a name as known if it is an enum short
 * name or starts with one of those parts.
 */
package com.jetbrains.service.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public enum BundleProperty {
  BASE_URL("base-url"),
  DATA_DIR("data-dir"),
  TEMP_DIR("temp-dir"),
  LOGS_DIR("logs-dir"),
  BACKUPS_DIR("backups-dir"),
  ROOT_PASSWORD("root-password"),
  ROOT_USER("root-user"),
  LISTEN_PORT("listen-port"),
  LISTEN_ADDRESS("listen-address"),
  LOCALE("locale"),
  INSTALLATION_UUID("installation-uuid"),
  CURRENT_PRODUCT_VERSION("current-product-version", true),
  PREVIOUSLY_STARTED_PRODUCT_VERSION("previously-started-product-version"),
  @Deprecated
  PRODUCT_VERSION("product-version"),
  INSTALLATION_DIR("installation-dir", true),
  HUB_URL("hub-url"),
  ALLOW_ANONYMOUS_ACCESS("allow-anonymous-access"),
  STATISTICS_UPLOAD("statistics-upload"),
  ADDITIONAL_KEYSTORE_PATH("additional-keystore-path", true),
  ADDITIONAL_KEYSTORE_PASSWORD("additional-keystore-password"),
  ADDITIONAL_KEYSTORE_HUB_KEY_PASSWORD("additional-keystore-hub-key-password"),
  BACKEND_API_TOKEN("backend-api-token", true),
  SECURE_MODE("secure-mode"),
  TLS_REDIRECT_FROM_HTTP_FLAG("tls-redirect-from-http"),
  TLS_REDIRECT_FROM_HTTP_LISTEN_PORT("tls-redirect-from-http-listen-port"),
  TLS_SERVER_CERT_STORAGE_TYPE("tls-server-cert-storage-type"),
  TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE("tls-server-cert-private-key-passphrase"),
  TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS("tls-server-cert-keystore-key-alias"),
  TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD("tls-server-cert-keystore-key-password"),
  TLS_SERVER_CERT_KEYSTORE_PASSWORD("tls-server-cert-keystore-password"),
  TLS_SERVER_CERT_FOLDER("tls-server-cert-folder"),
  TLS_CIPHER_SUITE("tls-cipher-suites"),
  TLS_EXCLUDE_CIPHER_SUITE("tls-exclude-cipher-suites"),
  TLS_PROTOCOLS("tls-protocols"),
  TLS_EXCLUDE_PROTOCOLS("tls-exclude-protocols"),
  ENTROPY_CHECK_FLAG("entropy-check");

  public static final String BUNDLE_PREFIX = "bundle.";
  final private String myName;
  /**
   * Only stored and read back through isComputable; the true cases are CURRENT_PRODUCT_VERSION,
   * INSTALLATION_DIR, ADDITIONAL_KEYSTORE_PATH and BACKEND_API_TOKEN.
   */
  private final boolean myIsComputable;
  /**
   * Filled by the static block below. The enum constants already exist when that block runs,
   * because an enum creates its constants first during class initialization. If two constants
   * shared a short name, only the later one would be kept.
   */
  private static final Map<String, BundleProperty> shortNameToProperty = new HashMap<>();

  static {
    for (BundleProperty property : BundleProperty.values()) {
      shortNameToProperty.put(property.getName(), property);
    }
  }

  BundleProperty(String name) {
    this(name, false);
  }

  BundleProperty(String name, boolean isComputable) {
    myName = name;
    myIsComputable = isComputable;
  }

  public String getName() {
    return myName;
  }

  public String getPrefixedName() {
    return BUNDLE_PREFIX + myName;
  }

  /**
   * Strips one leading "bundle." and checks the rest. For example, "bundle.disable.svc" becomes
   * "disable.svc", which is not a short name but starts with "disable.", so the result is true. A
   * null name throws NullPointerException.
   */
  public static boolean isBundleProperty(String propertyName) {
    String shortName = propertyName.startsWith(BUNDLE_PREFIX) ? propertyName.substring(BUNDLE_PREFIX.length(), propertyName.length())
                                                              : propertyName;
    return shortNameToProperty.containsKey(shortName) || PropertyPart.isKnownProperty(shortName);
  }

  /**
   * Returns null for any name that is not a plain short name, including service-specific keys such
   * as "bundle.port-base.svc".
   */
  public static BundleProperty getSimplePropertyByName(String propertyName) {
    String shortName = propertyName.startsWith(BUNDLE_PREFIX) ? propertyName.substring(BUNDLE_PREFIX.length(), propertyName.length())
                                                              : propertyName;
    return shortNameToProperty.get(shortName);
  }

  public static String constructDisableServiceProperty(@NotNull String serviceId) {
    return constructDisableServiceProperty(serviceId, true);
  }

  public static String constructDisableServiceProperty(@NotNull String serviceId, boolean prefixed) {
    return constructServiceSpecificProperty(serviceId, PropertyPart.DISABLE, prefixed);
  }

  public static String constructPortBaseServiceProperty(@NotNull String serviceId) {
    return constructServiceSpecificProperty(serviceId, PropertyPart.PORT_BASE, true);
  }

  public static String constructPortBaseServiceProperty(@NotNull String serviceId, boolean prefixed) {
    return constructServiceSpecificProperty(serviceId, PropertyPart.PORT_BASE, prefixed);
  }

  /**
   * For serviceId "svc" and PORT_BASE this gives "bundle.port-base.svc" when prefixed and
   * "port-base.svc" otherwise.
   */
  private static String constructServiceSpecificProperty(@NotNull String serviceId, @NotNull PropertyPart part, boolean prefixed) {
    return part.getProperty(serviceId, prefixed);
  }

  public boolean isComputable() {
    return myIsComputable;
  }

  // Service-specific property name parts, followed by the service id
  private static enum PropertyPart {
    DISABLE("disable."),
    PORT_BASE("port-base.");

    private final String value;

    public String getProperty(@NotNull String serviceId, boolean prefixed) {
      return (prefixed ? BundleProperty.BUNDLE_PREFIX : "") + value + serviceId;
    }

    private PropertyPart(String part) {
      this.value = part;
    }

    /**
     * Matches by prefix only, so "disable." with no service id after it also counts as known.
     */
    static boolean isKnownProperty(@NotNull String propertyName) {
      for (PropertyPart prop : values()) {
        if (propertyName.startsWith(prop.value)) {
          return true;
        }
      }
      return false;
    }
  }
}
