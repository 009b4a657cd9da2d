/*
 * Reads and writes service-scoped properties held in any property source T, delegating every
 * access to a PropertySourceAdapter. Properties of other services use keys of the form
 * service.<id>.<name>. Properties of the current service, the one whose "id" property matches, use
 * the bare name. From these keys it derives service lists, bundled-in groupings, contexts,
 * internal base URLs and upgrade state. Most listing methods drop disabled services by default,
 * using the two disable flags checked in isServiceEnabled.
 */
package com.jetbrains.service.util.properties;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.contract.UniqueConstraintViolationException;
import com.jetbrains.service.util.properties.adapters.PropertySourceAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceConfigurationHelper<T> {

  public static final String UNKNOWN_SERVICE_VERSION = "unknown";

  /**
   * The adapter is the only state the helper holds, so a single instance can serve many property
   * objects of type T.
   */
  private final PropertySourceAdapter<T> myPropertySourceAdapter;

  public ServiceConfigurationHelper(@NotNull PropertySourceAdapter<T> propertySourceAdapter) {
    myPropertySourceAdapter = propertySourceAdapter;
  }

  /**
   * @return service prefix (i.e. "service.<SERVICE-ID>.")
   */
  @NotNull
  public final String constructServicePrefix(@NotNull String serviceId) {
    // For example, "hub" gives "service.hub.".
    return "service." + serviceId + ".";
  }

  @NotNull
  public final String getPrefixedPropertyName(@NotNull String serviceId, @NotNull String propertyName) {
    return constructServicePrefix(serviceId) + propertyName;
  }

  @Nullable
  public final String parseServiceIdPrefix(@NotNull String propertyName) {
    // With a limit of three, a name whose remainder contains dots still splits into three parts.
    // "service.hub.base.url" returns "service.hub.", while "service.hub" has only two parts and
    // returns null.
    String[] nameSplit = propertyName.split(Pattern.quote("."), 3);
    if (nameSplit.length == 3 && "service".equals(nameSplit[0])) {
      return nameSplit[0] + "." + nameSplit[1] + ".";
    }
    return null;
  }

  /**
   * @return all non disabled services
   */
  @NotNull
  public final Collection<String> getServices(@NotNull T properties) {
    return getServices(properties, true);
  }

  /**
   * @return the services specified in properties, optionally without disabled ones
   */
  @NotNull
  public final Collection<String> getServices(@NotNull T properties, boolean skipDisabled) {
    Set<String> services = new HashSet<>();

    for (String name : stringPropertyNames(properties)) {
      // The limit of three lets keys like service.web.base.url count. Any key of that shape
      // registers its id, and the set removes duplicates.
      String[] nameSplit = name.split("\\.", 3);
      if (nameSplit.length == 3 && "service".equals(nameSplit[0])) {
        services.add(nameSplit[1]);
      }
    }

    if (skipDisabled) {
      removeDisabledServices(properties, services);
    }

    return services;
  }

  /**
   * @return only non-disabled in-process services
   */
  @NotNull
  public final Collection<String> getBundledInProcessServices(@NotNull T properties,
                                                              @NotNull String groupServiceId) {
    return getBundledInProcessServices(properties, groupServiceId, true);
  }

  @NotNull
  public final Collection<String> getBundledInProcessServices(@NotNull T properties,
                                                              @NotNull String groupServiceId,
                                                              boolean skipDisabled) {
    // Picks the services whose bundledin value equals groupServiceId. For example, with
    // a→bundleProcess and b→hub, the group "hub" yields {b}.
    Map<String, String> allBundlesServices = getAllBundledServices(properties);
    Set<String> services = new HashSet<>();
    for (String serviceId : allBundlesServices.keySet()) {
      if (groupServiceId.equals(allBundlesServices.get(serviceId))) {
        services.add(serviceId);
      }
    }
    if (skipDisabled) {
      removeDisabledServices(properties, services);
    }
    return services;
  }

  /**
   * @return the services other services are bundled in
   */
  @NotNull
  public final Set<String> getAllBundleServiceContainers(@NotNull T properties) {
    return getAllBundleServiceContainers(properties, true);
  }

  /**
   * @return the services other services are bundled in
   */
  @NotNull
  public final Set<String> getAllBundleServiceContainers(@NotNull T properties, boolean skipDisabled) {
    // Returns the distinct bundledin targets. For example, {a→bundleProcess, b→bundleProcess,
    // c→hub} gives {bundleProcess, hub}.
    Map<String, String> allBundledServices = getAllBundledServices(properties, skipDisabled);
    return new HashSet<>(allBundledServices.values());
  }

  /**
   * @return a mapping of service name to bundled-in service name
   */
  @NotNull
  public final Map<String, String> getAllBundledServices(@NotNull T properties) {
    return getAllBundledServices(properties, true);
  }

  @NotNull
  public final Map<String, String> getAllBundledServices(@NotNull T properties, boolean skipDisabled) {
    return getServicesPropertyValue(properties, "bundledin", skipDisabled);
  }

  @Nullable
  public final String getServiceProperty(@NotNull T allProperties, String serviceId, @NotNull String propertyName) {
    // A null id is rejected here, which also covers the overloads that pass a missing "id"
    // property.
    if (serviceId == null) {
      throw new IllegalStateException("serviceId is mandatory parameter");
    }
    String value;
    String thisServiceId = get("id", allProperties);
    // When the current id is "hub", asking for ("hub", "port") reads "port", while ("web", "port")
    // reads "service.web.port".
    if (thisServiceId != null && thisServiceId.equals(serviceId)) {
      value = get(propertyName, allProperties);
    } else {
      value = get(getPrefixedPropertyName(serviceId, propertyName), allProperties);
    }
    return value;
  }

  @Nullable
  public final String getServiceProperty(@NotNull T allProperties, @NotNull String propertyName) {
    // If "id" is absent, null is passed on and the overload throws IllegalStateException.
    String thisServiceId = get("id", allProperties);
    return getServiceProperty(allProperties, thisServiceId, propertyName);
  }

  @NotNull
  public final String getMandatoryServiceProperty(@NotNull T allProperties, String serviceName, @NotNull String propertyName) {
    String value = getServiceProperty(allProperties, serviceName, propertyName);
    // What happens on a missing value is decided by the adapter's checkNotNullProperty.
    checkNotNullProperty(value, propertyName);
    return value;
  }

  @NotNull
  public final String getMandatoryServiceProperty(@NotNull T allProperties, @NotNull String propertyName) {
    String thisServiceId = get("id", allProperties);
    return getMandatoryServiceProperty(allProperties, thisServiceId, propertyName);
  }

  public final void setServiceProperty(@NotNull T allProperties, @NotNull String serviceId, @NotNull String propertyName, @NotNull String propertyValue) {
    String thisServiceId = get("id", allProperties);
    // Uses the same routing as getServiceProperty. When no "id" is set, the prefixed key is always
    // written.
    if (thisServiceId != null && thisServiceId.equals(serviceId)) {
      set(propertyName, propertyValue, allProperties);
    } else {
      set(getPrefixedPropertyName(serviceId, propertyName), propertyValue, allProperties);
    }
  }

  @NotNull
  public final String getServiceInternalBaseUrl(@NotNull T allProperties, @NotNull String serviceId) {
    // Disabled services fail with StatusException, which getInternalHubUrl catches to fall back to
    // hub-url.
    if (!isServiceEnabled(allProperties, serviceId)) {
      throw new StatusException(String.format("Attempt to get internal URL of disabled service '%s'", serviceId));
    }

    // The secure-mode key is read through the current service's id, so a missing "id" throws
    // IllegalStateException here.
    String secureMode = getServiceProperty(allProperties, BundleProperty.SECURE_MODE.getPrefixedName());
    // When secure mode is set to anything other than the DISABLE name, services bundled into
    // bundleProcess return their stored base-url instead of a constructed plain-http URL.
    if (secureMode != null && !secureMode.equals(SecureMode.DISABLE.getName())) {
      String bundledIn = getServiceProperty(allProperties, serviceId, "bundledin");
      if ("bundleProcess".equals(bundledIn)) { //use pre-calculated base url to access bundleProcess
        return getMandatoryServiceProperty(allProperties, serviceId, "base-url");
      }
    }
    // The port must parse as an int, otherwise NumberFormatException escapes. Host, port and
    // context are all mandatory.
    int listenPort = Integer.parseInt(getMandatoryServiceProperty(allProperties, serviceId, "port"));
    String host = getMandatoryServiceProperty(allProperties, serviceId, "host");
    String context = getMandatoryServiceProperty(allProperties, serviceId, "context");
    return UrlUtil.constructUrl("http", host, listenPort, context);
  }

  @NotNull
  public final String getBundleInternalBaseUrl(@NotNull T allProperties) {
    return getServiceInternalBaseUrl(allProperties, "bundleProcess");
  }

  @NotNull
  public final String getInternalHubUrl(@NotNull T allProperties) {
    String url;
    try {
      // Only StatusException triggers the hub-url fallback, for example when hub is disabled.
      // Failures of other types propagate.
      url = getServiceInternalBaseUrl(allProperties, "hub");
    } catch (StatusException e) {
      url = getMandatory("hub-url", allProperties);
    }
    return url;
  }

  @NotNull
  public final String getServiceSubContext(@NotNull T allProperties, String serviceId) {
    // Computes a service's context relative to the bundle base URL's path. The service context
    // must begin with the base context; baseContext.length() characters are then cut from its
    // front, and the rest is returned behind a "/".
    String baseUrlAsString = getMandatory(BundleProperty.BASE_URL.getPrefixedName(), allProperties);
    URL baseURL;
    try {
      baseURL = new URL(baseUrlAsString);
    } catch (MalformedURLException e) {
      throw new StatusException("Invalid base URL: " + baseUrlAsString, e);
    }
    String baseContext = UrlUtil.ensureStartsWithoutSlash(baseURL.getPath());
    String serviceContext = UrlUtil.ensureStartsWithoutSlash(getMandatoryServiceProperty(allProperties, serviceId, "context"));
    // A service context outside the base URL path is rejected with StatusException rather than
    // returning a wrong suffix.
    if (!UrlUtil.isContextStartedWith(serviceContext, baseContext)) {
      throw new StatusException("Service context " + serviceContext + " is not started with base URL context " + baseContext);
    }
    return "/" + UrlUtil.ensureStartsWithoutSlash(serviceContext.substring(baseContext.length(), serviceContext.length()));
  }

  @NotNull
  public final Map<String, String> getAllServicesContexts(@NotNull T properties) {
    return getAllServicesContexts(properties, true);
  }

  @NotNull
  public final Map<String, String> getAllServicesContexts(@NotNull T properties, boolean skipDisabled) {
    Map<String, String> contexts = new HashMap<>();

    for (String name : stringPropertyNames(properties)) {
      // Unlike getServices, there is no split limit, so only keys with exactly three parts,
      // service.<id>.context, count.
      String[] nameSplit = name.split("\\.");
      if (nameSplit.length == 3 &&
        "service".equals(nameSplit[0]) &&
        "context".equals(nameSplit[2]) &&
        (!skipDisabled || isServiceEnabled(properties, nameSplit[1]))) {
        contexts.put(nameSplit[1], get(name, properties));
      }
    }
    // The current service's bare context is added under its own id, even when skipDisabled is set.
    // If "id" is missing, the entry is stored under a null key.
    if (containsKey("context", properties)) {
      contexts.put(get("id", properties), get("context", properties));
    }

    return contexts;
  }

  @NotNull
  public final Set<String> filterServicesByProperty(@NotNull T properties, @NotNull String propertyName, @Nullable final String propertyValue) {
    // Only enabled services are considered. A null propertyValue matches any service that has the
    // property at all.
    Collection<String> services = getServices(properties);
    Set<String> filteredServices = new HashSet<>();
    for (String serviceId : services) {
      final String servicePropertyValue = getServiceProperty(properties, serviceId, propertyName);
      if (servicePropertyValue != null && (propertyValue == null || propertyValue.equals(servicePropertyValue))) {
        filteredServices.add(serviceId);
      }
    }
    return filteredServices;
  }

  @Nullable
  public final String getServiceByProperty(@NotNull T properties, @NotNull String propertyName, @NotNull String propertyValue) {
    Set<String> filteredServices = filterServicesByProperty(properties, propertyName, propertyValue);

    if (filteredServices.isEmpty()) {
      return null;
    }
    // More than one match is treated as a broken uniqueness rule rather than an arbitrary pick.
    if (filteredServices.size() > 1) {
      throw new UniqueConstraintViolationException(String.format("More than one service %s has property [%s=%s]", filteredServices.toString(), propertyName, propertyValue));
    }
    return filteredServices.iterator().next();
  }

  @NotNull
  public final Map<String, String> getServicesPropertyValue(@NotNull T properties, @NotNull String servicePropertyName) {
    return getServicesPropertyValue(properties, servicePropertyName, true);
  }

  @NotNull
  public final Map<String, String> getServicesPropertyValue(@NotNull T properties, @NotNull String servicePropertyName, boolean skipDisabled) {
    Map<String, String> services = new HashMap<>();

    for (String name : stringPropertyNames(properties)) {

      String[] nameSplit = name.split("\\.");
      // Only exact three-part keys match. The current service's bare, unprefixed value is not
      // included.
      if (nameSplit.length == 3 && "service".equals(nameSplit[0]) && servicePropertyName.equals(nameSplit[2])) {
        services.put(nameSplit[1], get(name, properties));
      }

    }

    if (skipDisabled) {
      // Removing ids through keySet also removes the matching map entries.
      removeDisabledServices(properties, services.keySet());
    }
    return services;
  }

  public final boolean isServiceEnabled(@NotNull T properties, @NotNull String serviceId) {
    // A service is disabled if either of its two disable keys parses as true, case-insensitively.
    // A missing key gives false, so services are enabled by default.
    return !Boolean.valueOf(get(BundleProperty.constructDisableServiceProperty(serviceId, false), properties))
      && !Boolean.valueOf(get(BundleProperty.constructDisableServiceProperty(serviceId, true), properties));
  }

  /**
   * Checks whether current service must run upgrade activity
   *
   * @return if current service is upgraded or not
   */
  public final boolean isServiceUpgrade(@NotNull T properties) {
    // Requires the current id; a disabled service never counts as upgraded.
    String serviceId = getMandatory("id", properties); //unexpected condition, anyway we need to know ID of upgraded service
    if (isServiceEnabled(properties, serviceId)) {
      String currentVersion = get("version", properties);
      // A missing or "unknown" current version gives false, since there is nothing to compare.
      if (currentVersion != null && !ServiceConfigurationHelper.UNKNOWN_SERVICE_VERSION.equalsIgnoreCase(currentVersion)) {
        // service version should be known, otherwise there is nothing to compare
        String previouslyStartedVersion = get("previously-started-version", properties);
        if (previouslyStartedVersion == null || ServiceConfigurationHelper.UNKNOWN_SERVICE_VERSION.equalsIgnoreCase(previouslyStartedVersion)) {
          // here we can only compare product versions to calculate whenever the service is upgraded or not
          return isProductUpgrade(properties);
        }

        // Any case-insensitive difference counts as an upgrade, including a move to a lower
        // version. For example, "2.0" against "1.9" gives true, and "1.0" against "1.0" gives
        // false.
        return !currentVersion.equalsIgnoreCase(previouslyStartedVersion);
      }
    }
    return false;
  }

  public final boolean isProductUpgrade(@NotNull T properties) {
    // Both product versions must be present; if either is missing, the answer is false.
    String currentProductVersion = get(BundleProperty.CURRENT_PRODUCT_VERSION.getPrefixedName(), properties);
    if (currentProductVersion != null) {
      String previouslyStartedProductVersion = get(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getPrefixedName(), properties);
      if (previouslyStartedProductVersion != null) {
        return !currentProductVersion.equalsIgnoreCase(previouslyStartedProductVersion);
      }
    }
    return false;
  }

  public final boolean isCleanInstallation(@NotNull T properties) {
    // Only the presence of the previously-started key matters, not its value.
    return !containsKey(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getPrefixedName(), properties);
  }

  private void removeDisabledServices(@NotNull T properties, Set<String> services) {
    // Removing through the iterator avoids ConcurrentModificationException while filtering the
    // caller's set in place.
    Iterator<String> it = services.iterator();
    while (it.hasNext()) {
      if (!isServiceEnabled(properties, it.next())) {
        it.remove();
      }
    }
  }

  private String get(@NotNull String property, @NotNull T allProperties) {
    return myPropertySourceAdapter.get(property, allProperties);
  }

  private void set(@NotNull String property, String value, @NotNull T allProperties) {
    myPropertySourceAdapter.set(property, value, allProperties);
  }

  private Set<String> stringPropertyNames(@NotNull T allProperties) {
    return myPropertySourceAdapter.stringPropertyNames(allProperties);
  }

  private boolean containsKey(@NotNull String property, @NotNull T allProperties) {
    return myPropertySourceAdapter.containsKey(property, allProperties);
  }

  @NotNull
  private String getMandatory(@NotNull String propertyName, @NotNull T allProperties) {
    return myPropertySourceAdapter.getMandatory(propertyName, allProperties);
  }

  private void checkNotNullProperty(String value, @NotNull String propertyName) {
    myPropertySourceAdapter.checkNotNullProperty(value, propertyName);
  }

}
