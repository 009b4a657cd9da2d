package com.jetbrains.launcher;

import com.jetbrains.bundle.api.properties.impl.BundlePropertiesServiceImpl;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LogInitializer;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.util.AsyncWaitFor;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.contract.callbacks.Callback;
import com.jetbrains.service.util.contract.callbacks.CallbackParameters;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main class of the application process that the launcher's run command starts. It starts every
 * enabled service of the bundle (on a fresh installation the {@link ConfigurationWizard} alone,
 * and the other services once the wizard has finished), sets the start flag, and keeps running until the exit flag is
 * set (by the stop command or the launcher) or the JVM is asked to stop; then it shuts the
 * services down. The launcher passes the folders as system properties through
 * JL_JAVA_PROPERTIES.
 */
public class ApplicationMain {
  @NotNull
  private final AppFilesEx myFiles;
  @NotNull
  private final LogLevel myLogLevel;
  private final boolean myNoBrowser;
  @NotNull
  private final List<RunningService> myStartedServices = new ArrayList<RunningService>();
  @NotNull
  private final AtomicBoolean myShutdown = new AtomicBoolean(false);

  private ApplicationMain(@NotNull AppFilesEx files, @NotNull LauncherArguments arguments) {
    myFiles = files;
    myLogLevel = arguments.getLogLevel();
    myNoBrowser = arguments.isNoBrowser();
  }

  public static void main(String[] args) {
    CmdUtil.setSystemProperties();
    final AppFilesEx files = AppFilesImpl.detectFiles();
    if (files == null) {
      System.err.println("Application home is not specified (launcher.app.home)");
      System.exit(AppExitCode.START_FAILED.getValue());
      return;
    }
    final LauncherArguments arguments;
    try {
      arguments = LauncherArguments.parse(Arrays.asList(args));
    }
    catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      System.exit(AppExitCode.START_FAILED.getValue());
      return;
    }
    AppExitCode exitCode = Initializer.runWithContext(new Initializer.ApplicationProcess() {
      @Nullable
      @Override
      public AppExitCode run() {
        return new ApplicationMain(files, arguments).start();
      }
    });
    // null: the services run on their own threads until shutdown.
    if (exitCode != null) {
      System.exit(exitCode.getValue());
    }
  }

  @NotNull
  private static Logger log() {
    return Logger.getLogger(ApplicationMain.class);
  }

  /**
   * Null when started; otherwise the code to exit with.
   */
  @Nullable
  private AppExitCode start() {
    AppName appName = AppNameImpl.detectAppName();
    try {
      LogInitializer.init(myFiles, myFiles.getLauncherLogsFolder(), LoggerMode.APPLICATION, myLogLevel, null, true);
      RuntimeUtil.saveAppPid(myFiles, ProcessUtil.getCurrentPid());
    }
    catch (Exception e) {
      ConsoleLogger.error("Failed to start " + appName.getCapitalizedName() + ": " + e.getMessage());
      return AppExitCode.START_FAILED;
    }

    Destroyer.get().addStep(new Runnable() {
      @Override
      public void run() {
        shutdown(false, AppExitCode.OK);
      }
    });

    final LauncherLayout layout;
    final Properties bundleProperties;
    final ServiceDescriptor wizardService;
    final List<ServiceDescriptor> productServices = new ArrayList<ServiceDescriptor>();
    final ConfigurationWizard wizard;
    String wizardToken = null;
    try {
      layout = new LauncherLayout(myFiles.getAppHome());
      bundleProperties = layout.loadBundleProperties();
      ServiceDescriptor foundWizard = null;
      for (ServiceDescriptor service : layout.getServices(bundleProperties, true)) {
        if (ConfigurationWizard.isWizard(service)) {
          foundWizard = service;
        }
        else {
          productServices.add(service);
        }
      }
      wizard = new ConfigurationWizard(layout);
      // On a fresh installation the wizard is served in place of the product, until its finish
      // step has written the settings.
      wizardService = foundWizard != null && wizard.isNeeded() ? foundWizard : null;
      if (wizardService == null && productServices.isEmpty()) {
        ConsoleLogger.error("No services to start in " + new File(myFiles.getAppHome(), LauncherLayout.SERVICES_FOLDER));
        return AppExitCode.START_FAILED;
      }
      if (wizardService != null) {
        AppFilesEx wizardFiles = wizardService.createAppFiles(myFiles);
        wizardToken = ConfigurationWizard.createToken(wizardFiles);
        startService(wizardService, wizardFiles);
      }
      else {
        for (ServiceDescriptor service : productServices) {
          startService(service, service.createAppFiles(myFiles));
        }
      }
    }
    catch (Exception e) {
      ExceptionUtil.logError(log(), "Failed to start " + appName.getCapitalizedName(), e);
      ConsoleLogger.error("Failed to start " + appName.getCapitalizedName() + ": " + e.getMessage());
      shutdown(false, AppExitCode.START_FAILED);
      return AppExitCode.START_FAILED;
    }

    try {
      RuntimeUtil.setStartFlag(myFiles.getLauncherLogsFolder(), myFiles);
    }
    catch (Exception e) {
      ExceptionUtil.logWarning(log(), "Failed to set the start flag", e);
    }

    new AsyncWaitFor("Exit Flag Watcher") {
      @Override
      protected boolean condition() {
        return RuntimeUtil.isExitFlagSet(myFiles);
      }

      @Override
      protected void performAction() {
        System.exit(shutdown(true, AppExitCode.OK).getValue());
      }
    }.start();

    if (wizardService != null) {
      String wizardUrl = ConfigurationWizard.getUrl(bundleProperties);
      String entry = wizardUrl + (wizardUrl.endsWith("/") ? "" : "/") + "wizard/basic-settings?token=" + wizardToken;
      ConsoleLogger.system(appName.getCapitalizedName() + " configuration wizard is running at " + wizardUrl);
      ConsoleLogger.system("Open " + entry + " to configure " + appName.getCapitalizedName());
      if (!myNoBrowser) {
        openBrowser(entry);
      }
      AsyncWaitFor wizardWatcher = new AsyncWaitFor("Configuration Wizard Watcher") {
        @Override
        protected boolean condition() {
          try {
            return wizard.isFinished();
          }
          catch (IOException e) {
            log().debug("Failed to read " + wizard.getOutputFile() + ": " + e);
            return false;
          }
        }

        @Override
        protected void performAction() {
          startConfiguredProduct(layout, wizard, productServices);
        }
      };
      // Keeps the process alive between the wizard's stop and the product's start.
      wizardWatcher.setDaemon(false);
      wizardWatcher.start();
      return null;
    }

    announceRunning(bundleProperties);
    return null;
  }

  /**
   * Once the wizard has finished: stops it, makes its settings bundle properties, then configures
   * and starts the other services.
   */
  private void startConfiguredProduct(@NotNull LauncherLayout layout, @NotNull ConfigurationWizard wizard,
                                      @NotNull List<ServiceDescriptor> productServices) {
    AppName appName = AppNameImpl.detectAppName();
    try {
      synchronized (myStartedServices) {
        for (RunningService service : new ArrayList<RunningService>(myStartedServices)) {
          log().info("Stopping service " + service.myDescriptor.getId());
          service.myFacade.shutdown(ServiceContext.forShutdown(service.myFiles, myLogLevel, true, AppExitCode.OK));
          myStartedServices.remove(service);
        }
      }
      Map<String, String> settings = wizard.applySettings();
      log().info("Settings of the configuration wizard set as bundle properties: " + settings.keySet());

      Properties bundleProperties = layout.loadBundleProperties();
      File tempRoot = layout.getTempRoot(bundleProperties);
      for (ServiceDescriptor service : productServices) {
        if (myShutdown.get()) return;
        AppFilesEx serviceFiles = service.createAppFiles(myFiles);
        Launcher.configureService(service, serviceFiles, service.getConfigureProperties(bundleProperties, serviceFiles, tempRoot), myLogLevel);
        startService(service, serviceFiles);
      }
      announceRunning(bundleProperties);
    }
    catch (Exception e) {
      ExceptionUtil.logError(log(), "Failed to start " + appName.getCapitalizedName(), e);
      ConsoleLogger.error("Failed to start " + appName.getCapitalizedName() + ": " + e.getMessage());
      System.exit(shutdown(false, AppExitCode.START_FAILED).getValue());
    }
  }

  /**
   * Starts the service, then runs its after-start callback with the service's configuration
   * folder, the debug flag and the bundle's properties.
   */
  private void startService(@NotNull ServiceDescriptor service, @NotNull AppFilesEx serviceFiles) throws Exception {
    ApplicationFacadeAdapter facade = service.createFacade();
    log().info("Starting service " + service.getId());
    facade.start(ServiceContext.forStart(serviceFiles, myLogLevel));
    synchronized (myStartedServices) {
      myStartedServices.add(new RunningService(service, serviceFiles, facade));
    }
    Callback afterStart = service.createAfterStartCallback();
    if (afterStart != null) {
      log().info("Running the after-start callback of service " + service.getId());
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put(CallbackParameters.After.CONFIG_PATH, serviceFiles.getAppConfFolder());
      parameters.put(CallbackParameters.Common.IS_DEBUG_ENABLED, myLogLevel.isDebugEnabled());
      parameters.put(CallbackParameters.After.BUNDLE_PROPERTIES_SERVICE,
          new BundlePropertiesServiceImpl(new LauncherLayout(myFiles.getAppHome()).getBundleConfigFile().toPath()));
      afterStart.perform(parameters);
    }
  }

  private void announceRunning(@NotNull Properties bundleProperties) {
    AppName appName = AppNameImpl.detectAppName();
    String url = getUrl(bundleProperties);
    ConsoleLogger.system(appName.getCapitalizedName() + " is running" + (url != null ? " at " + url : ""));
    if (!myNoBrowser && url != null) {
      openBrowser(url);
    }
  }

  /**
   * Shuts the started services down, the last started first; only the first call does it. The
   * result is the suggested code unless a service returns another one.
   */
  @NotNull
  private AppExitCode shutdown(boolean soft, @NotNull AppExitCode suggestedExitCode) {
    if (!myShutdown.compareAndSet(false, true)) {
      return suggestedExitCode;
    }
    List<RunningService> services;
    synchronized (myStartedServices) {
      services = new ArrayList<RunningService>(myStartedServices);
    }
    Collections.reverse(services);
    AppExitCode result = suggestedExitCode;
    for (RunningService service : services) {
      try {
        log().info("Stopping service " + service.myDescriptor.getId());
        AppExitCode code = service.myFacade.shutdown(ServiceContext.forShutdown(service.myFiles, myLogLevel, soft, suggestedExitCode));
        if (code != suggestedExitCode) result = code;
      }
      catch (Exception e) {
        ExceptionUtil.logError(log(), "Failed to stop service " + service.myDescriptor.getId(), e);
        result = AppExitCode.ERROR;
      }
    }
    return result;
  }

  /**
   * base-url, else http://&lt;listen-address or localhost&gt;:&lt;listen-port&gt;/ when the port is
   * configured.
   */
  @Nullable
  private static String getUrl(@NotNull Properties bundleProperties) {
    String baseUrl = bundleProperties.getProperty(BundleProperty.BASE_URL.getName());
    if (baseUrl != null && baseUrl.contains("://")) {
      return baseUrl;
    }
    String port = bundleProperties.getProperty(BundleProperty.LISTEN_PORT.getName());
    if (port == null) {
      return null;
    }
    String host = bundleProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
    if (host == null || host.equals("0.0.0.0") || host.equals("::")) {
      host = "localhost";
    }
    String context = baseUrl != null ? ServiceDescriptor.getContextPath(baseUrl) : "/";
    return "http://" + host + ":" + port + context;
  }

  private static void openBrowser(@NotNull String url) {
    try {
      if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
      }
    }
    catch (Exception e) {
      log().debug("Failed to open " + url + " in a browser: " + e);
    }
  }

  private static class RunningService {
    @NotNull
    private final ServiceDescriptor myDescriptor;
    @NotNull
    private final AppFilesEx myFiles;
    @NotNull
    private final ApplicationFacadeAdapter myFacade;

    RunningService(@NotNull ServiceDescriptor descriptor, @NotNull AppFilesEx files, @NotNull ApplicationFacadeAdapter facade) {
      myDescriptor = descriptor;
      myFiles = files;
      myFacade = facade;
    }
  }
}
