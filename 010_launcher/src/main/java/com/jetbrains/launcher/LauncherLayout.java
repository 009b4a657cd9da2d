package com.jetbrains.launcher;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.service.util.BundleProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the launcher finds things in an unpacked bundle (the app folder of the product home):
 * <ul>
 * <li>internal/conf/installation.xml: the conf folder and the application data root
 * ({@link BundleEnvironment});</li>
 * <li>&lt;conf&gt;/internal/bundle.properties: the bundle properties (listen-port, base-url,
 * logs-dir, ...);</li>
 * <li>&lt;conf&gt;/&lt;app&gt;.jvmoptions: the persistent JVM options of the application
 * process;</li>
 * <li>apps/&lt;service&gt;/service.properties: one folder per service (id,
 * presentation-service-name, application-class), with service.conf.location and web/;</li>
 * <li>lib/: the jars of the launcher and of the application process; launcher/conf: launcher
 * configuration (app.names, log4j XML, default jvmoptions), also on the class path;
 * launcher/plugins: launcher plugins;</li>
 * <li>&lt;logs&gt;/internal/services/launcher: launcher logs and the runtime files (lock, pid and
 * flag files), where logs is the logs-dir bundle property or &lt;appdata root&gt;/logs.</li>
 * </ul>
 */
public class LauncherLayout {
  @NotNull
  public static final String SERVICES_FOLDER = "apps";
  @NotNull
  public static final String SERVICE_DESCRIPTOR_FILE = "service.properties";
  @NotNull
  public static final String LAUNCHER_LOGS_FOLDER = "launcher";

  @NotNull
  private final File myAppHome;
  @NotNull
  private final BundleEnvironment myEnvironment;

  public LauncherLayout(@NotNull File appHome) {
    myAppHome = appHome;
    myEnvironment = new BundleEnvironment(appHome.toPath());
  }

  @NotNull
  public File getAppHome() {
    return myAppHome;
  }

  @NotNull
  public BundleEnvironment getEnvironment() {
    return myEnvironment;
  }

  @NotNull
  public File getConfFolder() {
    return myEnvironment.getConfDir().toFile();
  }

  @NotNull
  public File getBundleConfigFile() {
    return myEnvironment.getBundleConfig().toFile();
  }

  /**
   * The bundle properties saved by configure; empty before the first configure.
   */
  @NotNull
  public Properties loadBundleProperties() throws IOException {
    Properties properties = new Properties();
    File file = getBundleConfigFile();
    if (file.isFile()) {
      PropertiesUtil.loadFromFile(properties, file);
    }
    return properties;
  }

  /**
   * Sets the given properties in bundle.properties, keeping the other lines of the file as they
   * are.
   */
  public void saveBundleProperties(@NotNull Map<String, String> newValues) throws IOException {
    PropertiesUtil.fixPropertyValues(getBundleConfigFile(), newValues);
  }

  /**
   * logs-dir (relative to the application data root), or &lt;appdata root&gt;/logs.
   */
  @NotNull
  public File getLogsRoot(@NotNull Properties bundleProperties) {
    return resolveDataPath(bundleProperties.getProperty(BundleProperty.LOGS_DIR.getName()), "logs");
  }

  /**
   * data-dir (relative to the application data root), or &lt;appdata root&gt;/data.
   */
  @NotNull
  public File getDataDir(@NotNull Properties bundleProperties) {
    return resolveDataPath(bundleProperties.getProperty(BundleProperty.DATA_DIR.getName()), "data");
  }

  /**
   * backups-dir (relative to the application data root), or &lt;appdata root&gt;/backups.
   */
  @NotNull
  public File getBackupsDir(@NotNull Properties bundleProperties) {
    return resolveDataPath(bundleProperties.getProperty(BundleProperty.BACKUPS_DIR.getName()), "backups");
  }

  /**
   * Root of the services' temporary folders: temp-dir, or &lt;appdata root&gt;/work (which
   * configure of the bundle jar empties).
   */
  @NotNull
  public File getTempRoot(@NotNull Properties bundleProperties) {
    return resolveDataPath(bundleProperties.getProperty(BundleProperty.TEMP_DIR.getName()), "work");
  }

  @NotNull
  public File getLauncherLogsFolder(@NotNull Properties bundleProperties) {
    return myEnvironment.getInternalServicesDir(getLogsRoot(bundleProperties).toPath()).resolve(LAUNCHER_LOGS_FOLDER).toFile();
  }

  @NotNull
  private File resolveDataPath(@Nullable String path, @NotNull String defaultPath) {
    Path root = myEnvironment.getApplicationDataRootDirectory();
    if (path == null || path.trim().isEmpty()) {
      return root.resolve(defaultPath).toFile();
    }
    Path result = Paths.get(path.trim());
    return (result.isAbsolute() ? result : root.resolve(result)).toFile();
  }

  /**
   * The launcher's own files: app home, the bundle conf folder, lib, the logs root and the
   * launcher logs folder.
   */
  @NotNull
  public AppFilesImpl createAppFiles(@NotNull Properties bundleProperties) {
    return new AppFilesImpl(
        new AppConfigFilesImpl(new AppFixedFilesImpl(myAppHome), getConfFolder().getAbsolutePath()),
        null,
        null,
        getLogsRoot(bundleProperties).getAbsolutePath(),
        getLauncherLogsFolder(bundleProperties).getAbsolutePath()
    );
  }

  /**
   * Services found under apps/, sorted by folder name; disabled ones (disable.&lt;id&gt;=true) are
   * left out when skipDisabled is set.
   */
  @NotNull
  public List<ServiceDescriptor> getServices(@NotNull Properties bundleProperties, boolean skipDisabled) throws InitException {
    File[] folders = new File(myAppHome, SERVICES_FOLDER).listFiles();
    List<ServiceDescriptor> result = new ArrayList<ServiceDescriptor>();
    if (folders == null) {
      return result;
    }
    Arrays.sort(folders);
    for (File folder : folders) {
      if (!new File(folder, SERVICE_DESCRIPTOR_FILE).isFile()) continue;
      ServiceDescriptor service = ServiceDescriptor.load(folder);
      if (skipDisabled && Boolean.parseBoolean(bundleProperties.getProperty(BundleProperty.constructDisableServiceProperty(service.getId(), false)))) {
        continue;
      }
      result.add(service);
    }
    return result;
  }
}
