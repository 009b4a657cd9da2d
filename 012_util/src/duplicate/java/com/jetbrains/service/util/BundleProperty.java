/*
 * Enumerates the configuration keys of a bundle, each with a short hyphenated name that may also
 * appear behind the "bundle." prefix. A static map built from values() resolves short or prefixed
 * names back to constants. A nested enum builds and recognises service-specific keys of the form
 * disable.<serviceId> and port-base.<serviceId>. isBundleProperty accepts both kinds, while
 * getSimplePropertyByName resolves only the fixed constants.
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
  /**
   * Four constants pass true as the second argument and so report isComputable(); all others go
   * through the one-argument constructor, which sets it to false.
   */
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
  //Redirect from http to https
  TLS_REDIRECT_FROM_HTTP_FLAG("tls-redirect-from-http"),
  TLS_REDIRECT_FROM_HTTP_LISTEN_PORT("tls-redirect-from-http-listen-port"),
  //Keystore params
  TLS_SERVER_CERT_STORAGE_TYPE("tls-server-cert-storage-type"),
  TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE("tls-server-cert-private-key-passphrase"),
  TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS("tls-server-cert-keystore-key-alias"),
  TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD("tls-server-cert-keystore-key-password"),
  TLS_SERVER_CERT_KEYSTORE_PASSWORD("tls-server-cert-keystore-password"),
  TLS_SERVER_CERT_FOLDER("tls-server-cert-folder"),

  // entropy check flag
  ENTROPY_CHECK_FLAG("entropy-check");

  /**
   * Stripped once from the front of a name before lookup, and prepended by getPrefixedName and by
   * prefixed service-specific keys.
   */
  public static final String BUNDLE_PREFIX = "bundle.";

  private final String myName;
  private final boolean myIsComputable;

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

  public static boolean isBundleProperty(String propertyName) {
    // Example: "bundle.data-dir" becomes "data-dir" and matches a constant; "bundle.disable.web"
    // becomes "disable.web", which no constant matches but PropertyPart accepts by its "disable."
    // start. A null name throws NullPointerException at startsWith.
    String shortName = (propertyName.startsWith(BUNDLE_PREFIX) ? propertyName.substring(BUNDLE_PREFIX.length(), propertyName.length()) : propertyName);
    return shortNameToProperty.containsKey(shortName) ||
           PropertyPart.isKnownProperty(shortName);
  }

  public static BundleProperty getSimplePropertyByName(String propertyName) {
    String shortName = (propertyName.startsWith(BUNDLE_PREFIX) ? propertyName.substring(BUNDLE_PREFIX.length(), propertyName.length()) : propertyName);
    // Returns null for unknown names and for service-specific keys such as "port-base.web", since
    // only the fixed constants are in the map.
    return shortNameToProperty.get(shortName);
  }

  /**
   * Filled by the static block below, which runs after all constants exist; the short names are
   * all distinct, so each constant gets its own entry.
   */
  private static final Map<String, BundleProperty> shortNameToProperty = new HashMap<String, BundleProperty>();

  static {
    for (BundleProperty property : BundleProperty.values()) {
      shortNameToProperty.put(property.getName(), property);
    }
  }

  public static String constructDisableServiceProperty(@NotNull String serviceId) {
    // Example: serviceId "web" yields "bundle.disable.web"; the two-argument form with prefixed
    // false yields "disable.web".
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

  private static String constructServiceSpecificProperty(@NotNull String serviceId, @NotNull PropertyPart part, boolean prefixed) {
    return part.getProperty(serviceId, prefixed);
  }

  public boolean isComputable() {
    return myIsComputable;
  }

  private enum PropertyPart {
    DISABLE("disable."),
    PORT_BASE("port-base.");

    private final String value;

    public String getProperty(@NotNull String serviceId, boolean prefixed) {
      return (prefixed ? BUNDLE_PREFIX : "") + value + serviceId;
    }

    PropertyPart(String part) {
      this.value = part;
    }

    /**
     * Matches by prefix only, so any text after "disable." or "port-base." is accepted as a
     * service id.
     */
    static boolean isKnownProperty(@NotNull String propertyName) {
      for (PropertyPart part : values()) {
        if (propertyName.startsWith(part.value)) return true;
      }
      return false;
    }
  }
}
