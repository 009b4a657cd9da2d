package com.jetbrains.launcher;

import com.jetbrains.hub.service.HubInternalProperties;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.contract.BundleContractViolationException;
import com.jetbrains.service.util.contract.ServiceConfLocationResolver;
import com.jetbrains.service.util.contract.callbacks.Callback;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A service of the bundle: a folder apps/&lt;folder&gt; holding service.properties (id,
 * presentation-service-name and application-class, the ApplicationFacadeAdapter that runs it),
 * service.conf.location and the service's own files (e.g. web/).
 */
public class ServiceDescriptor {
  /**
   * Key in service.properties: class name of the service's ApplicationFacadeAdapter.
   */
  @NotNull
  public static final String APPLICATION_CLASS_PROPERTY = "application-class";
  /**
   * Bundle property that only tells configure to stop a running application first.
   */
  @NotNull
  public static final String FORCE_SERVICES_SHUTDOWN_PROPERTY = "force.services.shutdown";

  @NotNull
  private final File myHome;
  @NotNull
  private final String myId;
  @NotNull
  private final Properties myDescriptor;

  private ServiceDescriptor(@NotNull File home, @NotNull String id, @NotNull Properties descriptor) {
    myHome = home;
    myId = id;
    myDescriptor = descriptor;
  }

  /**
   * The id comes from service.properties, else it is the folder name.
   */
  @NotNull
  public static ServiceDescriptor load(@NotNull File serviceHome) throws InitException {
    Properties descriptor = new Properties();
    File descriptorFile = new File(serviceHome, LauncherLayout.SERVICE_DESCRIPTOR_FILE);
    try {
      PropertiesUtil.loadFromFile(descriptor, descriptorFile);
    }
    catch (IOException e) {
      throw new InitException("Failed to read " + descriptorFile + ": " + e.getMessage(), e);
    }
    String id = PropertiesUtil.getProperty(descriptor, ServiceProperties.SERVICE_ID_PROPERTY);
    return new ServiceDescriptor(serviceHome, id != null ? id : serviceHome.getName(), descriptor);
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public File getHome() {
    return myHome;
  }

  @NotNull
  public String getPresentableName() {
    String name = PropertiesUtil.getProperty(myDescriptor, ServiceProperties.PRESENTATION_SERVICE_NAME_PROPERTY);
    return name != null ? name : myId;
  }

  /**
   * A new instance of the service's application-class, loaded by the launcher's class loader.
   */
  @NotNull
  public ApplicationFacadeAdapter createFacade() throws InitException {
    String className = PropertiesUtil.getProperty(myDescriptor, APPLICATION_CLASS_PROPERTY);
    if (className == null) {
      throw new InitException(String.format("Property %s is not set in %s", APPLICATION_CLASS_PROPERTY,
          new File(myHome, LauncherLayout.SERVICE_DESCRIPTOR_FILE)));
    }
    try {
      Class<?> facadeClass = Class.forName(className, true, ServiceDescriptor.class.getClassLoader());
      return (ApplicationFacadeAdapter) facadeClass.getConstructor().newInstance();
    }
    catch (Exception e) {
      throw new InitException(String.format("Failed to create application %s of service %s: %s", className, myId, e), e);
    }
  }

  /**
   * A new instance of the callback named by after-start-callback-class in service.properties, run
   * once the service has started; null when none is named.
   */
  @Nullable
  public Callback createAfterStartCallback() throws InitException {
    String className = PropertiesUtil.getProperty(myDescriptor, ServiceProperties.AFTER_START_SERVICE_CALLBACK);
    if (className == null) {
      return null;
    }
    try {
      return (Callback) Class.forName(className, true, ServiceDescriptor.class.getClassLoader()).getConstructor().newInstance();
    }
    catch (Exception e) {
      throw new InitException(String.format("Failed to create after-start callback %s of service %s: %s", className, myId, e), e);
    }
  }

  /**
   * The folders of the service: its home, the conf folder named by service.conf.location,
   * &lt;app&gt;/lib, &lt;logs root&gt;/&lt;id&gt; and the launcher logs folder.
   */
  @NotNull
  public AppFilesEx createAppFiles(@NotNull AppFiles launcherFiles) throws InitException {
    File confFolder;
    try {
      confFolder = ServiceConfLocationResolver.resolve(myHome);
    }
    catch (BundleContractViolationException e) {
      throw new InitException(e.getMessage(), e);
    }
    return new AppFilesImpl(
        new AppConfigFilesImpl(new AppFixedFilesImpl(myHome), confFolder.getAbsolutePath()),
        null,
        launcherFiles.getAppLibFolder().getAbsolutePath(),
        new File(launcherFiles.getAppLogsFolder(), myId).getAbsolutePath(),
        launcherFiles.getLauncherLogsFolder().getAbsolutePath()
    );
  }

  /**
   * The service properties for configure: service.properties, then the bundle properties as they
   * are, then the bundle properties under the names the service reads:
   * <ul>
   * <li>listen-port &rarr; port, listen-address &rarr; listen;</li>
   * <li>base-url &rarr; context (the path of the URL; a bare path such as /ctx is taken as the
   * context itself);</li>
   * <li>logs-dir &rarr; logs-dir of the service (&lt;logs root&gt;/&lt;id&gt;), temp-dir &rarr;
   * &lt;temp root&gt;/&lt;id&gt;;</li>
   * <li>root-password &rarr; jetbrains.jetpass.admin.password (the user service's admin) and
   * bundle.root-password (the product's root), the names the service's after-start callback drops
   * from its configuration once started;</li>
   * <li>id is always the service id.</li>
   * </ul>
   */
  @NotNull
  public Map<String, String> getConfigureProperties(@NotNull Properties bundleProperties,
                                                    @NotNull AppFiles serviceFiles,
                                                    @NotNull File tempRoot) {
    Map<String, String> result = new HashMap<String, String>();
    putAll(result, myDescriptor);
    result.remove(APPLICATION_CLASS_PROPERTY);
    putAll(result, bundleProperties);
    result.remove(FORCE_SERVICES_SHUTDOWN_PROPERTY);

    result.put(ServiceProperties.SERVICE_ID_PROPERTY, myId);
    String listenPort = PropertiesUtil.getProperty(bundleProperties, BundleProperty.LISTEN_PORT.getName());
    if (listenPort != null) {
      result.put(ServiceProperties.PORT_PROPERTY, listenPort);
    }
    String listenAddress = PropertiesUtil.getProperty(bundleProperties, BundleProperty.LISTEN_ADDRESS.getName());
    if (listenAddress != null) {
      result.put(ServiceProperties.LISTEN_PROPERTY, listenAddress);
    }
    String baseUrl = PropertiesUtil.getProperty(bundleProperties, BundleProperty.BASE_URL.getName());
    if (baseUrl != null) {
      result.put(ServiceProperties.CONTEXT_PROPERTY, getContextPath(baseUrl));
    }
    String rootPassword = result.remove(BundleProperty.ROOT_PASSWORD.getName());
    if (rootPassword != null) {
      result.put(HubInternalProperties.ADMIN_PASSWORD.getServletParameterName(), rootPassword);
      result.put(BundleProperty.ROOT_PASSWORD.getPrefixedName(), rootPassword);
    }
    result.put(ServiceProperties.LOGS_DIR_PROPERTY, serviceFiles.getAppLogsFolder().getAbsolutePath());
    result.put(ServiceProperties.TEMP_DIR_PROPERTY, new File(tempRoot, myId).getAbsolutePath());
    return result;
  }

  /**
   * "http://host:8080/tracker/" gives "/tracker", "http://host:8080" gives "/", "/ctx" gives
   * "/ctx".
   */
  @NotNull
  static String getContextPath(@NotNull String baseUrl) {
    String path;
    try {
      path = new URL(baseUrl).getPath();
    }
    catch (MalformedURLException e) {
      path = baseUrl;
    }
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    if (path.isEmpty()) {
      return "/";
    }
    return path.startsWith("/") ? path : "/" + path;
  }

  private static void putAll(@NotNull Map<String, String> target, @Nullable Properties source) {
    if (source == null) return;
    for (String name : source.stringPropertyNames()) {
      target.put(name, source.getProperty(name));
    }
  }
}
