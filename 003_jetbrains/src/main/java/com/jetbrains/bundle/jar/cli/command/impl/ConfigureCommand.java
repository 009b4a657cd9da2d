/*
 * Runs the configure step of a bundle JAR: it prepares the unpacked product home and then builds
 * the single bundle command that writes configuration. prepare picks the data, conf and logs
 * locations, exits early on a locked database, unpacks or re-unpacks binaries when versions
 * differ, rewrites installation-time config files, runs the entropy and base URL checks, and
 * redirects logging. It records data, logs and base URL context defaults in instance fields, and
 * getBundleCommands reads them. Those defaults only take effect if prepare runs before
 * getBundleCommands. Fatal problems print a message and end the JVM with System.exit(0) instead of
 * throwing.
 */
package com.jetbrains.bundle.jar.cli.command.impl;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.jar.BundleJarMain;
import com.jetbrains.bundle.jar.JarBuildProperty;
import com.jetbrains.bundle.jar.api.DatabaseHelper;
import com.jetbrains.bundle.jar.api.impl.DatabaseHelperFactoryImpl;
import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.bundle.jar.bundle.command.impl.BundleConfigure;
import com.jetbrains.bundle.jar.bundle.command.impl.DummyCommand;
import com.jetbrains.bundle.jar.bundle.command.impl.ListJvmOptions;
import com.jetbrains.bundle.util.BundleUtil;
import com.jetbrains.bundle.util.CompressUtil;
import com.jetbrains.bundle.util.DiskSpaceUtil;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.DeleteFileVisitor;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.Version;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure command whose state is the parsed CLI arguments, a database helper for the product,
 * and the defaults recorded by prepare.
 */
public class ConfigureCommand extends JarBaseCommand {
  /**
   * System property read with Boolean.getBoolean; when set to true it permits a downgrade and
   * forces a re-unpack even when both versions are equal.
   */
  static final String RESTORE_BINARIES_OPTION = "jetbrains.jar.restore.binaries";
  private final ConfigurePropertiesParser.ParsedArguments myParsedArguments;
  /**
   * Safety margin of 50 MB that checkFreeSpace adds on top of the zip sizes.
   */
  private static final long EXTRA_SPARE_SPACE_IN_BYTES = DiskSpaceUtil.megabytesToBytes(50L);
  private final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * Set by prepare only when the resolved data directory is not already what the bundle config
   * holds; a non-null value switches getBundleCommands to the path that writes defaults.
   */
  private Path defaultDataDir = null;
  /**
   * Set by prepare only when no bundle config file exists yet and the logs location fell back to
   * rootAppDataFolder/logs.
   */
  private Path defaultLogsDir = null;
  /**
   * Context path from the CLI's listen context, kept only when neither the CLI nor the config
   * supplies a base URL.
   */
  String defaultBaseUrlContextPath = null;
  /**
   * When true, arguments are collected with false instead of true, and a forced services shutdown
   * is appended before configuring.
   */
  private final boolean myIsPartOfConfigureAndRunCommandFlag;
  /**
   * Chosen by the factory from the mandatory product name; used only to find and lock-check an
   * existing database.
   */
  @NotNull
  private final DatabaseHelper myDatabaseHelper;

  public ConfigureCommand(@NotNull ConfigurePropertiesParser.ParsedArguments parsedArguments,
                          boolean isPartOfConfigureAndRunCommand,
                          @NotNull Properties jarProperties) {
    super(jarProperties);
    myParsedArguments = parsedArguments;
    myIsPartOfConfigureAndRunCommandFlag = isPartOfConfigureAndRunCommand;
    myDatabaseHelper = new DatabaseHelperFactoryImpl().createDatabaseHelper(getProductName(jarProperties));
  }

  /**
   * Returns exactly one command: a DummyCommand when every argument would leave the configuration
   * unchanged, otherwise a BundleConfigure built from the remaining arguments.
   */
  @NotNull
  @Override
  protected List<? extends BundleCommand> getBundleCommands(@NotNull final Path bundleHome) {
    // The list is edited in place below (it.remove, add), so it must be modifiable.
    List<String> arguments = myParsedArguments.collectConfigureCommandArguments(!myIsPartOfConfigureAndRunCommandFlag);
    // With no recorded defaults, arguments already in effect are filtered out so that a no-op
    // configure does not restart anything.
    if (defaultDataDir == null && defaultLogsDir == null) {
      if (arguments.size() == 0) {
        return Collections.singletonList(new DummyCommand());
      }
      if (ConfigurePropertiesParser.containsPersistentJvmOptions(arguments)) {
        try {
          // Asks the current bundle for its persisted JVM options so that matching -J arguments
          // can be dropped.
          ExecutionResult result = new ListJvmOptions(Collections.<String>emptyList()).execute(bundleHome);
          List<String> jvmOptions = ListJvmOptions.parseJvmOptions(result);
          for (Iterator<String> it = arguments.iterator(); it.hasNext(); ) {
            String argument = it.next();
            // For example "-J-Xmx1g" is removed when "-Xmx1g" is already among the listed options.
            if (argument.startsWith("-J") && jvmOptions.contains(argument.substring("-J".length(), argument.length()))) {
              it.remove();
            }
          }
        } catch (Exception ex) {
          System.out.println("Failed executing list jvm-options command: " + ex.getMessage());
        }

        if (arguments.size() == 0) {
          return Collections.singletonList(new DummyCommand());
        }
      }

      //if there are only persistent bundle properties that are already same as in the configuration file then return dummy command
      if (ConfigurePropertiesParser.containsBundleProperties(arguments)) {
        try {
          BundleEnvironment existingBundleEnvironment = new BundleEnvironment(bundleHome);
          Properties loadedBundleProperties = ConfiguratorUtils.loadPropertiesFile(existingBundleEnvironment.getBundleConfig().toFile());
          for (Iterator<String> it = arguments.iterator(); it.hasNext(); ) {
            String argument = it.next();
            // Only "--name=value" arguments are compared; "--J-D" arguments and ones without "="
            // are kept. For example "--x=1" yields name "x" and value "1" and is removed when the
            // config already maps x to 1.
            if (argument.startsWith("--") && !argument.startsWith("--J-D")) {
              // The search for "=" starts after the leading "--", so a "=" cannot be taken from
              // the prefix.
              int sepPos = argument.indexOf("=", "--".length());
              if (sepPos != -1) {
                String bundlePropertyName = argument.substring("--".length(), sepPos);
                String bundlePropertyValue = argument.substring(sepPos + 1, argument.length());
                String loadedPropertyValue = loadedBundleProperties.getProperty(bundlePropertyName);
                if (loadedPropertyValue != null && loadedPropertyValue.equals(bundlePropertyValue)) {
                  it.remove();
                }
              }
            }
          }
        } catch (Exception e) {
          // A missing or unreadable bundle config only prints this message; the unfiltered
          // arguments then go to BundleConfigure.
          System.out.println("Failed to filter bundle properties from config file: " + e.getMessage());
        }

        if (arguments.size() == 0) {
          return Collections.singletonList(new DummyCommand());
        }
      }

      //if there are only persistent bundle flags we should not trigger service shutdown, so return dummy command
      if (ConfigurePropertiesParser.containsBundleFlagsOnly(arguments)) {
        return Collections.singletonList(new DummyCommand());
      }

      if (myIsPartOfConfigureAndRunCommandFlag) {
        // Added as two list elements: the option name first and its value second.
        arguments.add("--force.services.shutdown");
        arguments.add("true");
      }
      return Collections.singletonList(new BundleConfigure(arguments));
    }
    // Defaults path: no filtering is done, and each recorded default is appended as a bundle
    // property, so a BundleConfigure runs even with no CLI arguments.
    if (defaultDataDir != null) {
      ConfigurePropertiesParser.addBundleProperty(arguments, BundleProperty.DATA_DIR, defaultDataDir.toString());
    }
    if (defaultLogsDir != null) {
      ConfigurePropertiesParser.addBundleProperty(arguments, BundleProperty.LOGS_DIR, defaultLogsDir.toString());
    }
    // The recorded base URL context is consulted only on this path, that is, when a data or logs
    // default was recorded.
    if (defaultBaseUrlContextPath != null) {
      ConfigurePropertiesParser.addBundleProperty(arguments, BundleProperty.BASE_URL, defaultBaseUrlContextPath);
    }

    return Collections.singletonList(new BundleConfigure(arguments));
  }

  /**
   * Order matters here: the database lock check comes before any folder removal, binaries are
   * unpacked before installation.xml and the apps directory are rewritten, and logging is
   * redirected before the legacy upgrade check.
   */
  @Override
  protected void prepare(@NotNull Path bundleHome, @NotNull Path rootAppDataFolder) {
    super.prepare(bundleHome, rootAppDataFolder);

    // Rewritten by updateInstallationXml after the binaries are in place.
    Path installationXmlPath = bundleHome.resolve("internal").resolve("conf").resolve("installation.xml");
    BundleEnvironment existingBundleEnvironment;
    try {
      // Construction failing is treated as there being no existing installation, which later
      // forces a full unpack.
      existingBundleEnvironment = new BundleEnvironment(bundleHome);
    } catch (Exception e) {
      existingBundleEnvironment = null;
    }

    Path confLocation;
    Path dataDirFromCli = myParsedArguments.getDataDirFromCli();

    String productName = JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(myJarProperties);
    Path dataLocation;
    // Data location precedence: the CLI value, then the parent of the existing conf dir, then a
    // folder under user.home.
    if (dataDirFromCli != null) {
      dataLocation = dataDirFromCli;
      confLocation = dataDirFromCli.resolve("conf");
    } else {
      if (existingBundleEnvironment != null) {
        confLocation = existingBundleEnvironment.getConfDir();
        dataLocation = confLocation.getParent(); // taking parent so that it either returns null or a dir

        // isEqualToDirFromConf resolves a relative DATA_DIR against the app data root before
        // comparing, so a relative entry naming the same folder does not produce a default.
        if (!isEqualToDirFromConf(dataLocation, BundleProperty.DATA_DIR, existingBundleEnvironment)) {
          defaultDataDir = dataLocation;
        }
      } else {
        // For example, with user.home /home/u and product "Foo" this gives /home/u/FooData; one
        // product name, matched case-insensitively, uses teamsysdata instead.
        dataLocation = new File(System.getProperty("user.home")).
                toPath().
                resolve(productName.equalsIgnoreCase("youtrack") ? "teamsysdata" : productName + "Data");
        confLocation = dataLocation.resolve("conf");
        defaultDataDir = dataLocation; // use default for configure command as path will be written to configuration files
      }
    }

    System.out.println("Data directory is [" + dataLocation + "]");

    // Runs before any folder is removed, so exiting on a locked database leaves the installation
    // untouched.
    checkIfDatabaseIsNotLocked(dataLocation);

    // The config updates that follow read files under bundleHome that this unpack step writes on a
    // fresh install.
    updateBinariesIfNeeded(existingBundleEnvironment, bundleHome, rootAppDataFolder, myJarProperties);
    updateInstallationTimeConfigs(installationXmlPath, bundleHome, rootAppDataFolder, confLocation);

    // Rebuilt after unpacking so that it reflects the files now in the product home.
    BundleEnvironment actualBundleEnvironment = new BundleEnvironment(bundleHome);
    checkEntropy(actualBundleEnvironment);

    setDefaultBaseUrlContextIfNeeded(actualBundleEnvironment);

    // Logs precedence: the CLI value, then LOGS_DIR from an existing bundle config, then
    // rootAppDataFolder/logs.
    Path logsDirFromCli = myParsedArguments.getLogsDirFromCli();
    Path logsLocation;
    if (logsDirFromCli != null) {
      logsLocation = logsDirFromCli;
    } else if (Files.exists(actualBundleEnvironment.getBundleConfig())) {
      // May be null when the config lacks LOGS_DIR or holds an invalid path; logging is then not
      // redirected.
      logsLocation = getDirectoryFromConf(BundleProperty.LOGS_DIR, actualBundleEnvironment);
    } else {
      logsLocation = rootAppDataFolder.resolve("logs");
      this.defaultLogsDir = logsLocation; // use default for configure command as path will be written to configuration files
    }

    if (logsLocation != null) {
      redirectLoggingToFiles(logsLocation, actualBundleEnvironment, productName);
    }

    // Needs the unpacked environment and the final data location.
    detectUpgradeFromLegacyJar(bundleHome, dataLocation);
  }

  /**
   * Validates the context path given by the last CLI argument against a base URL and exits when
   * they disagree. A CLI base URL is checked first, then one from the config; when neither exists,
   * the context is stored for getBundleCommands.
   */
  void setDefaultBaseUrlContextIfNeeded(BundleEnvironment actualBundleEnvironment) {
    String listenContextFromCli = myParsedArguments.getListenContextFromCli();
    if (listenContextFromCli != null) {
      String baseUrlFromCli = myParsedArguments.getBundlePropertyFromCli(BundleProperty.BASE_URL);
      if (baseUrlFromCli != null) {
        String baseUrlContextFromCli;
        try {
          baseUrlContextFromCli = new URL(baseUrlFromCli).getFile();
        } catch (MalformedURLException e) {
          System.out.println(String.format("Invalid base URL %s: %s", baseUrlFromCli, e.getMessage()));
          System.exit(0);
          // The return keeps baseUrlContextFromCli definitely assigned for the compiler, since
          // exit is an ordinary call to it.
          return;
        }
        if (!UrlUtil.trimSlashes(baseUrlContextFromCli).equals(UrlUtil.trimSlashes(listenContextFromCli))) {
          System.out.println(String.format("Context path %s that was set in the last command line argument contradicts with " +
              "the context path from the given base URL [%s]. Please remove the context path from the last command " +
              "line argument. Service will start on the context taken from the base URL",
              listenContextFromCli, baseUrlFromCli));
          System.exit(0);
        }
      } else {
        String baseUrlFromConf = getBundlePropertyFromConf(BundleProperty.BASE_URL, actualBundleEnvironment);
        if (baseUrlFromConf != null) {
          String bundleUrlContextPathFromConf;
          try {
            bundleUrlContextPathFromConf = new URL(baseUrlFromConf).getFile();
          } catch (MalformedURLException e) {
            System.out.println(String.format("Base URL [%s] loaded from configuration files is invalid: %s",
                baseUrlFromConf, e.getMessage()));
            System.exit(0);
            return;
          }
          if (!UrlUtil.trimSlashes(bundleUrlContextPathFromConf).equals(UrlUtil.trimSlashes(listenContextFromCli))) {
            System.out.println(String.format("Context path %s parsed from the last command line argument contradicts " +
                "with the context path of the previously configured base URL [%s]. Please remove clashing context path " +
                "from the last command line argument. After that service will start on the context path taken from the " +
                "previously configured base URL. To start service on another context add a property %s%s with the changed " +
                "context path to the command line explicitly. ",
                listenContextFromCli, baseUrlFromConf, "--", BundleProperty.BASE_URL.getName()));
            System.exit(0);
          }
        } else {
          // With no base URL anywhere, the CLI context becomes a default that getBundleCommands
          // writes as BASE_URL.
          defaultBaseUrlContextPath = listenContextFromCli;
        }
      }
    }
  }

  /**
   * Precedence: the CLI value, then the bundle config, then the jar build property.
   * Boolean.valueOf is true only for "true" in any case, so null or any other text disables the
   * check.
   */
  private void checkEntropy(@NotNull BundleEnvironment actualBundleEnvironment) {
    String entropyCheckFromCli = myParsedArguments.getBundlePropertyFromCli(BundleProperty.ENTROPY_CHECK_FLAG);
    String entropyCheckBundleProperty = entropyCheckFromCli != null ? entropyCheckFromCli :
        getBundlePropertyFromConf(BundleProperty.ENTROPY_CHECK_FLAG, actualBundleEnvironment);
    boolean isEntropyCheckRequired = entropyCheckBundleProperty != null ? Boolean.valueOf(entropyCheckBundleProperty) :
        Boolean.valueOf(JarBuildProperty.PRODUCT_ENTROPY_CHECK.getProperty(myJarProperties));
    if (isEntropyCheckRequired) {
      System.out.println("Checking entropy sources...");
      if (!BundleUtil.checkEntropy()) {
        System.out.println(String.format(
            "Native random generator does not seem to have enough entropy for %s to start." + System.lineSeparator() +
                "You can fix it by switching to PRNG with argument -J-Djava.security.egd=/dev/zrandom or by reconfiguring your operation system to provide more random bits.",
            JarBuildProperty.PRODUCT_NAME.getProperty(myJarProperties)));
        // Exits with status 0 when BundleUtil reports too little entropy.
        System.exit(0);
      }
    }
  }

  /**
   * Creates <internal services dir>/bundleProcess under the logs root and points log4j at the
   * wrapper XML shipped in lib/ext. A missing XML only logs an error and keeps the current logging
   * setup.
   */
  private void redirectLoggingToFiles(@NotNull Path rootLogsLocation,
                                      @NotNull BundleEnvironment environment,
                                      @NotNull String productName) {
    Path logsDirectory = environment.getInternalServicesDir(rootLogsLocation).resolve("bundleProcess");
    // The mkdirs result is ignored; the isDirectory check covers both a fresh and an already
    // existing directory.
    logsDirectory.toFile().mkdirs();
    if (!logsDirectory.toFile().isDirectory()) {
      throw new RuntimeException("Could not create logs directory: " + logsDirectory);
    }
    // Set before log4j is reconfigured below.
    System.setProperty("bundleProcess.logs.dir", logsDirectory.toString());

    Path bundleLibsPath = environment.getBundleHome().resolve("lib").resolve("ext");
    Path log4jXmlPath = bundleLibsPath.resolve("log4j.jar.wrapper.xml");

    if (!Files.isReadable(log4jXmlPath)) {
      LOG.error(String.format("log4j configuration file is not found at %s", log4jXmlPath));
      return;
    }

    LOG.info(String.format("Loading logging configuration from %s", log4jXmlPath));
    LOG.info(String.format("Redirecting %s startup logging to %s", productName, logsDirectory));
    // getContext(false) is cast to the log4j-core LoggerContext, so this requires log4j-core as
    // the Log4j implementation; setConfigLocation reconfigures the context from the given file.
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    context.setConfigLocation(log4jXmlPath.toUri());
  }

  /**
   * Path.equals compares lexically; a null from the config compares unequal, so a missing DATA_DIR
   * yields a default.
   */
  private static boolean isEqualToDirFromConf(@NotNull Path directory, @NotNull BundleProperty bundleProperty,
                                              @NotNull BundleEnvironment existingBundleEnvironment) {
    Path dirFromBundleProperties = getDirectoryFromConf(bundleProperty, existingBundleEnvironment);
    return directory.equals(dirFromBundleProperties);
  }

  /**
   * Returns the config value as a Path, resolving relative values against the app data root:
   * "data" with root /opt/app gives /opt/app/data. Returns null when the value is absent or not a
   * valid path.
   */
  private static Path getDirectoryFromConf(@NotNull BundleProperty bundleProperty,
                                           @NotNull BundleEnvironment existingBundleEnvironment) {
    String bundlePropertyValue = getBundlePropertyFromConf(bundleProperty, existingBundleEnvironment);
    if (bundlePropertyValue != null) {
      try {
        Path dirFromBundleProperties = Paths.get(bundlePropertyValue);
        if (!dirFromBundleProperties.isAbsolute()) {
          dirFromBundleProperties = existingBundleEnvironment.getApplicationDataRootDirectory().resolve(dirFromBundleProperties);
        }
        return dirFromBundleProperties;
      } catch (InvalidPathException ignored) {
        return null;
      }
    }
    return null;
  }

  /**
   * Reloads the properties file on each call; returns null when the file is missing, cannot be
   * loaded, or lacks the key.
   */
  private static String getBundlePropertyFromConf(@NotNull BundleProperty bundleProperty,
                                                  @NotNull BundleEnvironment existingBundleEnvironment) {
    Properties bundleProperties = loadBundlePropertiesFromConfDir(existingBundleEnvironment);
    if (bundleProperties != null) {
      return bundleProperties.getProperty(bundleProperty.getName());
    }
    return null;
  }

  /**
   * Returns null both when the file does not exist and when loading throws StatusException; the
   * latter also prints a message.
   */
  @Nullable
  private static Properties loadBundlePropertiesFromConfDir(@NotNull BundleEnvironment environment) {
    Path bundlePropertiesPath = environment.getBundleConfig();
    if (!Files.exists(bundlePropertiesPath)) {
      return null;
    }
    try {
      return ConfiguratorUtils.loadPropertiesFile(bundlePropertiesPath.toFile());
    } catch (StatusException e) {
      System.out.println(String.format("Cannot load bundle.properties config file from %s: %s",
          bundlePropertiesPath.toString(), e.getMessage()));
      return null;
    }
  }

  @NotNull
  private String getProductName() {
    return getProductName(myJarProperties);
  }

  @NotNull
  private static String getProductName(@NotNull Properties jarProperties) {
    return JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(jarProperties);
  }

  /**
   * Looks for a database first in dataLocation and then in a subfolder named after the lowercased
   * product: for /d and product "Foo" that is /d/foo. It exits only when a database is found and
   * the helper reports it locked.
   */
  private void checkIfDatabaseIsNotLocked(Path dataLocation) {
    final String productName = getProductName();
    Path existingDatabase;
    if (myDatabaseHelper.containsDatabase(dataLocation)) {
      existingDatabase = dataLocation;
    } else {
      final Path nestedDataLocation = dataLocation.resolve(productName.toLowerCase());
      if (myDatabaseHelper.containsDatabase(nestedDataLocation)) {
        existingDatabase = nestedDataLocation;
      } else {
        existingDatabase = null;
      }
    }
    if (existingDatabase != null && myDatabaseHelper.isDatabaseLocked(existingDatabase)) {
      System.out.println(String.format("Can not open database. It may be either locked by another %s instance or not accessible.",
          productName));
      System.exit(0);
    }
  }

  /**
   * Applies only to Xodus databases found directly in dataLocation or in the product subfolder.
   * Because && binds tighter than ||, the wizard triggers when no previous version is recorded, or
   * when the recorded value is not the marker, the product matches one name, and its version is
   * lower than bundle.new.jar.youtrack.version or that property's built-in default.
   */
  private void detectUpgradeFromLegacyJar(@NotNull Path bundleHome, @NotNull Path dataLocation) {
    final BundleEnvironment actualBundleEnv = new BundleEnvironment(bundleHome);

    boolean isXodusDb = BundleUtil.isExodusDatabase(dataLocation) ||
        BundleUtil.isExodusDatabase(dataLocation.resolve(JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(myJarProperties).
            toLowerCase()));

    if (isXodusDb) {
      final Path upgradePropertiesFile = actualBundleEnv.getUpgradePropertiesFile();
      final String previouslyStartedVersion = Files.exists(upgradePropertiesFile) ?
          ConfiguratorUtils.loadPropertiesFile(upgradePropertiesFile.toFile()).getProperty(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName()) : null;

      if (previouslyStartedVersion == null ||
          !"-5.0.0".equals(previouslyStartedVersion) &&
              JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(myJarProperties).equalsIgnoreCase(
                  "youtrack") &&
              Version.parseVersion(previouslyStartedVersion).isLesser(
                  Version.parseVersion(System.getProperty("bundle.new.jar.youtrack.version", "2018.2.0")))) {
        // The conf dir is deleted before the marker is written.
        removeFolder(actualBundleEnv.getConfDir());
        triggerUpgradeWizard(actualBundleEnv, upgradePropertiesFile);
      }
    }
  }

  /**
   * Ensures the internal conf dir exists, keeps any existing upgrade properties, and stores the
   * marker as the previously started version. The marker makes the condition in
   * detectUpgradeFromLegacyJar false on later runs.
   */
  private void triggerUpgradeWizard(BundleEnvironment actualBundleEnv, Path upgradePropertiesFile) {
    try {
      Files.createDirectories(actualBundleEnv.getInternalConfDir());
    } catch (IOException e) {
      System.out.println(String.format("Can not create directory %s", actualBundleEnv.getInternalConfDir()));
      e.printStackTrace();
      System.exit(0);
    }

    final Properties upgradeProperties = Files.exists(upgradePropertiesFile) ?
        ConfiguratorUtils.loadPropertiesFile(upgradePropertiesFile.toFile()) :
        new Properties();

    upgradeProperties.put(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName(), "-5.0.0");
    ConfiguratorUtils.savePropertiesFile(upgradePropertiesFile.toFile(), upgradeProperties);
  }

  /**
   * Always deletes apps and work under the app data root. It unpacks everything when there is no
   * prior installation or build config; otherwise it re-unpacks only on an upgrade, on an allowed
   * downgrade, or when restore is forced, keeping the installation config.
   */
  private static void updateBinariesIfNeeded(@Nullable BundleEnvironment existingBundleEnvironment, @NotNull Path bundleHome,
                                             @NotNull Path rootAppDataFolder, @NotNull Properties jarProperties) {
    removeFolder(rootAppDataFolder.resolve("apps"));

    removeFolder(rootAppDataFolder.resolve("work"));

    if (existingBundleEnvironment == null || !Files.exists(existingBundleEnvironment.getBundleBuildConfig())) {
      updateBinaries(bundleHome, null, jarProperties);
      return;
    }

    Properties bundleBuildPropertiesFromInstallationFolder =
        ConfiguratorUtils.loadPropertiesFile(existingBundleEnvironment.getBundleBuildConfig().toFile());
    // The installed version is "product.version.build", e.g. "2020.1" and "1234" give 2020.1.1234,
    // compared against the JAR's own version.
    Version versionFromInstallationFolder = Version.parseVersion(
        bundleBuildPropertiesFromInstallationFolder.getProperty("bundle.product.version") + "." +
            bundleBuildPropertiesFromInstallationFolder.getProperty("bundle.product.build"));


    Version newProductVersion = Version.parseVersion(JarBuildProperty.PRODUCT_VERSION.getMandatoryProperty(jarProperties));
    boolean isRestoreBinariesFlag = Boolean.getBoolean(RESTORE_BINARIES_OPTION);
    boolean isBinariesUpgrade = newProductVersion.isGreater(versionFromInstallationFolder);
    boolean isBinariesDowngrade = newProductVersion.isLesser(versionFromInstallationFolder);
    if (isBinariesUpgrade || isBinariesDowngrade || isRestoreBinariesFlag) {
      if (isBinariesDowngrade) {
        System.out.println(String.format("Downgrade is detected [%s -> %s]...",
            versionFromInstallationFolder,
            newProductVersion));
        if (!isRestoreBinariesFlag) {
          System.out.println(String.format(
              "Downgrade of product binaries is not allowed unless JAR is started with additional JVM option -D%s=true...",
              RESTORE_BINARIES_OPTION));
          // A downgrade without the restore option ends here, before anything in the product home
          // is touched.
          System.exit(0);
        }
      } else if (isBinariesUpgrade) {
        checkIfUpgradeIsPossible(versionFromInstallationFolder, newProductVersion, jarProperties);
        System.out.println(String.format("Upgrade is detected [%s -> %s]...",
            versionFromInstallationFolder,
            newProductVersion));
      }
      Path bundleInstallationConfigPath = existingBundleEnvironment.getBundleInstallationConfig();
      // The installation config is both kept from deletion and skipped during extraction.
      updateBinaries(bundleHome, Collections.singleton(bundleInstallationConfigPath), jarProperties);
    }
  }

  /**
   * A missing minimal version or one equal to "0" means no restriction. Otherwise the check exits
   * when the minimal version is greater than the major.minor form of the installed version.
   */
  private static void checkIfUpgradeIsPossible(@NotNull Version oldProductVersion, @NotNull Version newProductVersion,
                                               @NotNull Properties jarProperties) {
    Version minimalUpgradeVersion = Version.parseVersion(JarBuildProperty.PRODUCT_UPGRADE_MINIMAL_VERSION.getProperty(jarProperties));
    if (minimalUpgradeVersion == null || minimalUpgradeVersion.equals(Version.parseVersion("0"))) {
      return; // no restriction defined
    }
    if (minimalUpgradeVersion.isGreater(oldProductVersion.toMajorMinorVersion())) {
      System.out.println(String.format(
          "%s %s does not support direct upgrade from version %s or earlier. Upgrade your installation to %s first, then continue with the upgrade to %s.",
          JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(jarProperties),
          newProductVersion.toString(),
          oldProductVersion.toString(),
          minimalUpgradeVersion.toString(),
          newProductVersion.toString()));
      System.exit(0);
    }
  }

  /**
   * Clears the folder apart from the exclusions, checks free space, then extracts /bundle.zip from
   * the classpath, stripping the ZIP_TOP_DIR prefix. The filter skips excluded paths and anything
   * under installationFolder/conf.
   */
  private static void updateBinaries(@NotNull Path installationFolder, @Nullable final Collection<Path> exclusions,
                                     @NotNull Properties jarProperties) {
    removeFolder(installationFolder, exclusions);

    checkFreeSpace(installationFolder, jarProperties);

    String zipTopDir = jarProperties.getProperty(JarBuildProperty.ZIP_TOP_DIR.getName());

    try {
      System.out.println("Uncompressing binaries to product home...");

      CompressUtil.uncompressZip(BundleJarMain.class.getResourceAsStream("/bundle.zip"),
          installationFolder,
          new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path destEntryPath) throws IOException {
              Path confFolderResolvedFromZip = installationFolder.resolve("conf");
              return (exclusions == null || !exclusions.contains(destEntryPath)) &&
                  !destEntryPath.startsWith(confFolderResolvedFromZip);
            }
          },
          Paths.get(zipTopDir),
          true);
    } catch (IOException e) {
      System.out.println("Can't unzip distributive to " + installationFolder);
      e.printStackTrace();
      System.exit(0);
    }
  }

  private static void checkFreeSpace(@NotNull Path folder, @NotNull Properties jarProperties) {
    try {
      long availableSpace = DiskSpaceUtil.getAvailableSpace(folder);
      // A missing size property makes parseLong(null) throw NumberFormatException; the check is
      // then skipped with a message instead of exiting.
      long unpackedZipSize = Long.parseLong(jarProperties.getProperty(JarBuildProperty.PRODUCT_UNPACKED_ZIP_SIZE_IN_BYTES.getName()));
      long packedZipSize = Long.parseLong(jarProperties.getProperty(JarBuildProperty.PRODUCT_PACKED_ZIP_SIZE_IN_BYTES.getName()));
      // On non-Windows systems the packed size is also counted: 300 MB unpacked plus 100 MB packed
      // plus 50 MB margin needs 450 MB free.
      if ((unpackedZipSize + (!SystemUtil.isWindows() ? packedZipSize : 0)) + EXTRA_SPARE_SPACE_IN_BYTES > availableSpace) {
        System.out.println(String.format("Not enough disk space left for %s to start. " +
                "You can either free at least %s MB on current partition or " +
                "override product home folder location with -Dproduct.home=<product home folder path>",
            jarProperties.getProperty(JarBuildProperty.PRODUCT_NAME.getName()),
            DiskSpaceUtil.bytesToMegabytes(unpackedZipSize + (!SystemUtil.isWindows() ? packedZipSize : 0) + EXTRA_SPARE_SPACE_IN_BYTES)));
        System.exit(0);
      }
    } catch (IOException | NumberFormatException e) {
      System.out.println("Failed to check if there is enough free space: " + e.getMessage());
    }
  }

  private static void removeFolder(@NotNull Path folder) {
    removeFolder(folder, null);
  }

  /**
   * Missing folders are ignored, and exclusions are handed to DeleteFileVisitor. An IOException
   * only prints a message, so callers go on with a partly cleared folder.
   */
  private static void removeFolder(@NotNull Path folder, @Nullable Collection<Path> exclusions) {
    try {
      if (Files.exists(folder)) {
        Files.walkFileTree(folder, new DeleteFileVisitor(exclusions));
      }
    } catch (IOException e) {
      System.out.println("Can't clear binaries in directory [" + folder + "]. Perhaps, another instance of YouTrack is running: " +
          e.getMessage());
    }
  }

  private static void updateInstallationTimeConfigs(@NotNull Path installationXmlPath,
                                                    @NotNull Path bundleHome,
                                                    @NotNull Path appFolder,
                                                    @NotNull Path confLocation) {
    // installation.xml comes first; both steps exit the JVM on IOException.
    updateInstallationXml(installationXmlPath, appFolder, confLocation);
    updateServiceConfLocationFiles(bundleHome, confLocation);
  }

  /**
   * Sets type to JAR and default-appdata-root to the app folder, and either replaces conf-location
   * or inserts it right after </type>. Paths are written with forward slashes.
   */
  private static void updateInstallationXml(@NotNull Path installationXmlPath, @NotNull Path appFolder, @NotNull Path confLocation) {
    String confLocationAsString = backSlashedPath(confLocation);
    try {
      String installationXmlContent = new String(Files.readAllBytes(installationXmlPath), Charset.forName("UTF8"));
      installationXmlContent = installationXmlContent.replaceFirst("<type>(.*)?</type>", "<type>JAR</type>")
          .replaceFirst("<default-appdata-root>(.*)?</default-appdata-root>", "<default-appdata-root>" + backSlashedPath(appFolder)
              + "</default-appdata-root>");

      String confLocationReplacement = "<conf-location>" + confLocationAsString + "</conf-location>";
      if (installationXmlContent.contains("<conf-location>")) {
        installationXmlContent = installationXmlContent.replaceFirst("<conf-location>(.*)?</conf-location>", confLocationReplacement);
      } else {
        installationXmlContent = installationXmlContent.replaceFirst("</type>", "</type>" + System.lineSeparator() + "  "
            + confLocationReplacement);
      }
      Files.write(installationXmlPath, installationXmlContent.getBytes(Charset.forName("UTF8")));
    } catch (IOException e) {
      System.out.println("Can't update " + installationXmlPath);
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * For each subdirectory of bundleHome/apps that has both service.properties and
   * service.conf.location, it writes confLocation/<service id> into the latter. The id comes from
   * the descriptor's "id" key or falls back to the folder name, e.g. /d/conf with id "svc" gives
   * /d/conf/svc.
   */
  private static void updateServiceConfLocationFiles(@NotNull Path bundleHome, @NotNull Path confLocation) {
    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(bundleHome.resolve("apps"))) {
      for (Path path : directoryStream) {
        if (!Files.isDirectory(path)) {
          continue;
        }
        Path serviceDescriptor = path.resolve("service.properties");
        if (!Files.exists(serviceDescriptor)) {
          continue;
        }
        String serviceIdFromDescriptor = ConfiguratorUtils.loadPropertiesFile(serviceDescriptor.toFile()).getProperty("id");
        String serviceId = serviceIdFromDescriptor != null ? serviceIdFromDescriptor : path.getFileName().toString();
        Path serviceConfLocationPath = path.resolve("service.conf.location");
        if (!Files.exists(serviceConfLocationPath)) {
          continue;
        }
        Files.write(serviceConfLocationPath, backSlashedPath(confLocation.resolve(serviceId)).getBytes(Charset.forName("UTF8")));
      }
    } catch (IOException e) {
      System.out.println("Can't update service.conf.location files inside " + bundleHome.resolve("apps"));
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * The regex "\\\\" matches one backslash, so C:\data\conf becomes C:/data/conf.
   */
  private static String backSlashedPath(@NotNull Path confLocation) {
    return confLocation.toString().replaceAll("\\\\", "/");
  }
}
