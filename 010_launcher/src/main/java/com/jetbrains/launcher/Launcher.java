/*
 * Parses the launcher's arguments, builds a Launcher over the application home named by the
 * launcher.app.home property, and passes the first argument to configure, run, stop or list inside
 * an Initializer context, turning every failure into a LauncherExitCode. The commands coordinate
 * through one lock file in the launcher logs folder. run holds it while the application process
 * lives; configure and stop only test it, and stop sets the exit flag and then waits for the lock
 * to be released. run builds the java command line from the persistent, plugin and one-time
 * options, relays the child's output to the Console and publishes a destroyer so an outside stop
 * also stops the child. Runtime files are deleted both before and after each run.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.JvmOptionsProvider;
import com.jetbrains.launcher.log.Console;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LogInitializer;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.plugins.PluginContext;
import com.jetbrains.launcher.util.AppRuntimeUtil;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JarUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.WaitFor;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessOutputLineListener;
import com.jetbrains.launcher.util.process.ProcessOutputPart;
import com.jetbrains.service.util.BundleBuildPropertyName;
import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The launcher of an unpacked bundle. Commands:
 * <ul>
 * <li>configure [args]: saves the bundle properties and -J options, then configures every
 * service (writes its service-config.properties) with the properties mapped to the names the
 * service reads;</li>
 * <li>run [args]: starts the application process (a JVM with the options of
 * conf/&lt;app&gt;.jvmoptions, the plugins' options and the --J options, running
 * {@link ApplicationMain}) and waits until it ends;</li>
 * <li>stop: makes the running application stop (through its exit flag file) and waits for
 * it;</li>
 * <li>list jvm-options: prints the persistent JVM options, one a line.</li>
 * </ul>
 * The bundle jar calls {@link #embeddedMain} in its own JVM through a class loader of the bundle's
 * lib folder; {@link #main} runs the same commands as a process of their own.
 */
public class Launcher {
  /**
   * How long stop waits for the application process before it kills it.
   */
  private static final long STOP_TIMEOUT_MS = 2 * 60 * 1000L;
  /**
   * How long stop waits for the lock to be released after killing the application by its pid; if
   * that wait also times out, the kill counts as failed and stop returns ERROR.
   */
  private static final long KILL_TIMEOUT_MS = 10 * 1000L;

  /**
   * Looked up at each use: every launcher context has its own log4j hierarchy.
   */
  @NotNull
  private static Logger log() {
    return Logger.getLogger(Launcher.class);
  }

  /**
   * Locations of the installed bundle under the application home; execute reports a
   * RuntimeException from its constructor as the application not being installed.
   */
  @NotNull
  private final LauncherLayout myLayout;
  /**
   * Slot shared with the embedding caller: run stores a Runnable that destroys everything
   * registered with the Destroyer and clears it when the wait for the application ends, so the
   * slot is non-null only during that wait.
   */
  @NotNull
  private final AtomicReference<Runnable> myDestroyerRef;

  private Launcher(@NotNull LauncherLayout layout, @NotNull AtomicReference<Runnable> destroyerRef) {
    myLayout = layout;
    myDestroyerRef = destroyerRef;
  }

  /**
   * Standalone entry: passes the real streams and environment, plus a fresh destroyer slot that
   * nothing else holds, and exits the JVM with the returned code.
   */
  public static void main(String[] args) {
    System.exit(embeddedMain(System.out, System.err, System.in, System.getenv(), new AtomicReference<Runnable>(), args));
  }

  /**
   * Entry of the embedded launcher. The streams stand for the process's stdout, stderr and stdin,
   * env for its environment (JL_JAVA_PROPERTIES gives -Dlauncher.app.home=&lt;app folder&gt;), and
   * the launcher stores in destroyer what stops it from outside. Returns the exit code, a
   * {@link LauncherExitCode} value.
   */
  public static Integer embeddedMain(@NotNull PrintStream out,
                                     @NotNull PrintStream err,
                                     @NotNull InputStream in,
                                     @NotNull Map<String, String> env,
                                     @NotNull AtomicReference<Runnable> destroyer,
                                     @NotNull String[] args) {
    // The process context is set up first, then the console streams and environment that later
    // code reads through Console and ProcessEnvironment rather than System.
    ProcessContext.initChildContext(ProcessContext.get());
    Console.set(out, err);
    ProcessEnvironment.set(env);
    CmdUtil.setSystemProperties();
    // Libraries that load classes by name (log4j, ServiceLoader) must see the launcher's class
    // loader, not the one of the JVM that embeds it.
    Thread currentThread = Thread.currentThread();
    ClassLoader contextClassLoader = currentThread.getContextClassLoader();
    currentThread.setContextClassLoader(Launcher.class.getClassLoader());
    try {
      // getValue turns the enum into the integer exit code; the finally below flushes console
      // output and restores the embedder's context class loader even when execute throws.
      return execute(Arrays.asList(args), destroyer).getValue();
    }
    finally {
      Console.flush();
      currentThread.setContextClassLoader(contextClassLoader);
    }
  }

  @NotNull
  private static LauncherExitCode execute(@NotNull final List<String> args, @NotNull AtomicReference<Runnable> destroyerRef) {
    // Without arguments there is no command, so usage is printed and INVALID_ARGUMENTS returned
    // before the application home is checked.
    if (args.isEmpty()) {
      printUsage();
      return LauncherExitCode.INVALID_ARGUMENTS;
    }
    // The application home comes only from this system property; a relative value is made absolute
    // below, against the working directory.
    String appHome = System.getProperty("launcher.app.home");
    if (appHome == null) {
      ConsoleLogger.error("Application home is not specified (launcher.app.home)");
      return LauncherExitCode.ERROR;
    }
    final Launcher launcher;
    try {
      launcher = new Launcher(new LauncherLayout(new File(appHome).getAbsoluteFile()), destroyerRef);
    }
    catch (RuntimeException e) {
      ConsoleLogger.error("Application is not installed in " + appHome + ": " + e.getMessage());
      return LauncherExitCode.ERROR;
    }

    final String command = args.get(0);
    final LauncherArguments arguments;
    try {
      // list accepts exactly one subcommand, jvm-options, and nothing after it. For "list
      // jvm-options" args has size 2 and the parsed sublist is empty; "list foo" or "list
      // jvm-options x" throws here and ends as INVALID_ARGUMENTS. For every other command, all
      // arguments after it are parsed.
      if (command.equals("list")) {
        if (args.size() != 2 || !args.get(1).equals("jvm-options")) {
          throw new IllegalArgumentException("Unknown list command " + StringUtil.join(args.subList(1, args.size()), " "));
        }
        arguments = LauncherArguments.parse(args.subList(2, args.size()));
      }
      else {
        arguments = LauncherArguments.parse(args.subList(1, args.size()));
      }
    }
    catch (IllegalArgumentException e) {
      ConsoleLogger.error(e.getMessage());
      printUsage();
      return LauncherExitCode.INVALID_ARGUMENTS;
    }

    // An InitException is reported by its message alone, and any other exception with its text and
    // stack trace; both return ERROR.
    return Initializer.runWithContext(new Initializer.LauncherProcess() {
      @NotNull
      @Override
      public LauncherExitCode run() {
        try {
          // Matching is exact and case-sensitive. Arguments were parsed before this point, so an
          // unknown command with bad arguments is reported as an argument error.
          if (command.equals("configure")) return launcher.configure(arguments);
          if (command.equals("run")) return launcher.run(arguments);
          if (command.equals("stop")) return launcher.stop(arguments);
          if (command.equals("list")) return launcher.listJvmOptions(arguments);
          ConsoleLogger.error("Unknown command " + command);
          printUsage();
          return LauncherExitCode.INVALID_ARGUMENTS;
        }
        catch (InitException e) {
          ConsoleLogger.error(e.getMessage());
          log().error(e.getMessage(), e);
          return LauncherExitCode.ERROR;
        }
        catch (Exception e) {
          ConsoleLogger.error("Failed to " + command + ": " + e, e);
          log().error("Failed to " + command, e);
          return LauncherExitCode.ERROR;
        }
      }
    });
  }

  private static void printUsage() {
    ConsoleLogger.error("Usage: launcher configure [--<property>=<value>]* [-J<jvm option>]* [--debug|--quiet]");
    ConsoleLogger.error("       launcher run [--J<jvm option>]* [--debug|--quiet] [--no-browser]");
    ConsoleLogger.error("       launcher stop");
    ConsoleLogger.error("       launcher list jvm-options");
  }

  // ---- commands

  @NotNull
  private LauncherExitCode configure(@NotNull LauncherArguments arguments) throws Exception {
    // Properties given on the command line overlay the saved bundle properties. The force-shutdown
    // property is removed first, so it is neither saved nor passed to services. Only the string
    // true, in any case, enables it; a missing value means false.
    Properties bundleProperties = myLayout.loadBundleProperties();
    Map<String, String> newProperties = new LinkedHashMap<String, String>(arguments.getProperties());
    boolean forceShutdown = Boolean.parseBoolean(newProperties.remove(ServiceDescriptor.FORCE_SERVICES_SHUTDOWN_PROPERTY));
    bundleProperties.putAll(newProperties);

    // The files are built from the merged properties, and logging needs them, so logging cannot
    // start earlier.
    AppFilesEx files = myLayout.createAppFiles(bundleProperties);
    initLogging(files, LoggerMode.LAUNCHER, arguments.getLogLevel());
    AppName appName = getAppName();

    // A held lock means run is active. Configuring then fails with ILLEGAL_STATE unless shutdown
    // is forced; in that case the application is stopped first, and any result of the stop other
    // than OK is returned unchanged.
    File lockFile = RuntimeUtil.getLauncherLockFile(files.getLauncherLogsFolder());
    if (LauncherLock.isHeld(lockFile)) {
      if (!forceShutdown) {
        ConsoleLogger.error(appName.getCapitalizedName() + " is running. Stop it before configuring.");
        return LauncherExitCode.ILLEGAL_STATE;
      }
      LauncherExitCode stopped = stopRunningApplication(files, appName);
      if (stopped != LauncherExitCode.OK) return stopped;
    }

    // Only the properties given on this command line are passed to saveBundleProperties, not the
    // whole merged set.
    if (!newProperties.isEmpty()) {
      myLayout.saveBundleProperties(newProperties);
      log().info("Bundle properties set: " + newProperties.keySet());
    }

    // The options file is created from its default before -J options are merged into it, since
    // addOptions rewrites the existing lines; --J options belong to run and are only logged here.
    JvmOptionsFile jvmOptionsFile = new JvmOptionsFile(files);
    jvmOptionsFile.createIfMissing(new AppFixedFilesImpl(myLayout.getAppHome()));
    if (!arguments.getPersistentJvmOptions().isEmpty()) {
      jvmOptionsFile.addOptions(arguments.getPersistentJvmOptions());
      log().info("JVM options set: " + arguments.getPersistentJvmOptions());
    }
    if (!arguments.getOneTimeJvmOptions().isEmpty()) {
      log().debug("JVM options for the current run only are not used by configure: " + arguments.getOneTimeJvmOptions());
    }

    // Properties generated for a wizard service are saved and merged before any service is
    // configured, so every service below sees them; with several wizard services, each later call
    // receives the properties generated earlier.
    List<ServiceDescriptor> services = myLayout.getServices(bundleProperties, true);
    ConfigurationWizard wizard = new ConfigurationWizard(myLayout);
    for (ServiceDescriptor service : services) {
      if (ConfigurationWizard.isWizard(service)) {
        Map<String, String> generated = ConfigurationWizard.generateMissingBundleProperties(bundleProperties);
        if (!generated.isEmpty()) {
          myLayout.saveBundleProperties(generated);
          bundleProperties.putAll(generated);
          log().info("Bundle properties generated: " + generated.keySet());
        }
      }
    }

    // Each service gets its own files derived from the launcher's and its own property map. A
    // wizard service also receives the wizard's properties, computed over the full service list,
    // which overwrite same-named ones.
    File tempRoot = myLayout.getTempRoot(bundleProperties);
    for (ServiceDescriptor service : services) {
      AppFilesEx serviceFiles = service.createAppFiles(files);
      Map<String, String> serviceProperties = service.getConfigureProperties(bundleProperties, serviceFiles, tempRoot);
      if (ConfigurationWizard.isWizard(service)) {
        serviceProperties.putAll(wizard.getConfigureProperties(bundleProperties, serviceFiles, services));
      }
      configureService(service, serviceFiles, serviceProperties, arguments.getLogLevel());
    }
    ConsoleLogger.info(appName.getCapitalizedName() + " is configured");
    return LauncherExitCode.OK;
  }

  @NotNull
  private LauncherExitCode run(@NotNull LauncherArguments arguments) throws Exception {
    // The lock is taken before any runtime file is touched, so a second run returns ILLEGAL_STATE
    // without deleting the first run's files.
    Properties bundleProperties = myLayout.loadBundleProperties();
    final AppFilesImpl files = myLayout.createAppFiles(bundleProperties);
    initLogging(files, LoggerMode.LAUNCHER, arguments.getLogLevel());
    AppName appName = getAppName();

    File launcherLogsFolder = files.getLauncherLogsFolder();
    LauncherLock lock = LauncherLock.tryAcquire(RuntimeUtil.getLauncherLockFile(launcherLogsFolder));
    if (lock == null) {
      ConsoleLogger.error(appName.getCapitalizedName() + " is already running");
      return LauncherExitCode.ILLEGAL_STATE;
    }
    try {
      // Runtime files from an earlier run are removed first; then the launcher home and this
      // process's pid are written to the launcher logs folder.
      deleteRuntimeFiles(files);
      RuntimeUtil.saveLauncherHome(launcherLogsFolder, files);
      RuntimeUtil.saveLauncherPid(launcherLogsFolder, ProcessUtil.getCurrentPid());

      List<String> commandLine = buildApplicationCommandLine(files, arguments);
      Map<String, String> systemProperties = getApplicationSystemProperties(files, appName);
      log().info("Starting application process: " + commandLine);
      ConsoleLogger.info("Starting " + appName.getCapitalizedName() + "...");
      ConsoleLogger.debug("Application process: " + StringUtil.join(commandLine, " "));

      // Each output line of the child is printed to the matching Console stream, and destroying
      // the handler runs stopApplicationProcess rather than ending the child at once.
      final Process process = CmdUtil.executeJava(files.getAppHome(), commandLine, systemProperties);
      final ProcessHandler processHandler = ProcessHandler.builder(process)
          .withListener(new ProcessOutputLineListener() {
            @Override
            protected void outputLine(@NotNull ProcessOutputPart line) {
              Console.getOut().println(line.getText());
            }

            @Override
            protected void errorLine(@NotNull ProcessOutputPart line) {
              Console.getErr().println(line.getText());
            }
          })
          .onDestroy(new Runnable() {
            @Override
            public void run() {
              stopApplicationProcess(process, files);
            }
          })
          .build();

      // Stopping from outside (destroying the embedded process, or this JVM going down) runs the
      // destroyer of this launcher, whose step above stops the application gracefully.
      final Destroyer destroyer = Destroyer.get();
      // Set before the process handler starts and cleared in the finally below, so an outside stop
      // during the wait reaches stopApplicationProcess.
      myDestroyerRef.set(new Runnable() {
        @Override
        public void run() {
          destroyer.destroyAll();
        }
      });

      processHandler.start();
      int exitCode;
      try {
        // Blocks until the application process ends; the handler is finished and the slot cleared
        // even if the wait throws.
        exitCode = processHandler.waitForProcess(null);
      }
      finally {
        processHandler.finish();
        myDestroyerRef.set(null);
      }
      log().info("Application process exited with code " + exitCode);
      // Only an OK result is reported as a normal stop; any other code points the user to the
      // application logs.
      LauncherExitCode result = LauncherExitCode.fromAppExitCode(exitCode);
      if (result == LauncherExitCode.OK) {
        ConsoleLogger.info(appName.getCapitalizedName() + " is stopped");
      }
      else {
        ConsoleLogger.error(appName.getCapitalizedName() + " exited with code " + exitCode + ", see logs in " + files.getAppLogsFolder());
      }
      return result;
    }
    finally {
      // Runs on every path after the lock was taken, including a failure to start. Runtime files
      // and the pid file are deleted before the lock is released, so they are already gone when
      // the lock becomes free.
      deleteRuntimeFiles(files);
      FileUtil.delete(RuntimeUtil.getLauncherPidFile(launcherLogsFolder));
      lock.release();
    }
  }

  @NotNull
  private LauncherExitCode stop(@NotNull LauncherArguments arguments) throws Exception {
    Properties bundleProperties = myLayout.loadBundleProperties();
    AppFilesEx files = myLayout.createAppFiles(bundleProperties);
    initLogging(files, LoggerMode.LAUNCHER, arguments.getLogLevel());
    AppName appName = getAppName();

    // Only the lock is tested; when nothing is running, stop returns ILLEGAL_STATE rather than OK.
    if (!LauncherLock.isHeld(RuntimeUtil.getLauncherLockFile(files.getLauncherLogsFolder()))) {
      ConsoleLogger.info(appName.getCapitalizedName() + " is not running");
      return LauncherExitCode.ILLEGAL_STATE;
    }
    return stopRunningApplication(files, appName);
  }

  @NotNull
  private LauncherExitCode listJvmOptions(@NotNull LauncherArguments arguments) throws Exception {
    Properties bundleProperties = myLayout.loadBundleProperties();
    AppFilesEx files = myLayout.createAppFiles(bundleProperties);
    // Unlike the other commands this uses LoggerMode.CONSOLE_ERROR_ONLY; stdout receives just the
    // options, one per line.
    initLogging(files, LoggerMode.CONSOLE_ERROR_ONLY, arguments.getLogLevel());
    for (String option : readJvmOptions(files)) {
      Console.getOut().println(option);
    }
    return LauncherExitCode.OK;
  }

  // ---- helpers

  /**
   * Writes the service's configuration (its service-config.properties) through its facade.
   */
  static void configureService(@NotNull ServiceDescriptor service, @NotNull AppFilesEx serviceFiles,
                               @NotNull Map<String, String> serviceProperties, @NotNull LogLevel logLevel) throws Exception {
    // Called once per service from configure; each call creates a new facade and a ServiceContext
    // carrying the service's files, log level and properties.
    ConsoleLogger.debug("Configuring " + service.getPresentableName() + "...");
    service.createFacade().configure(ServiceContext.forConfigure(serviceFiles, logLevel, serviceProperties));
    log().info("Configured service " + service.getId() + " in " + serviceFiles.getAppConfFolder());
  }

  private static void initLogging(@NotNull AppFilesEx files, @NotNull LoggerMode mode, @NotNull LogLevel logLevel) throws InitException {
    LogInitializer.init(files, files.getLauncherLogsFolder(), mode, logLevel, null, true);
  }

  /**
   * The presentation name from internal/conf/build.properties, else the launcher.app.name property.
   */
  @NotNull
  private AppName getAppName() {
    // The presentation name wins, and the product name is its fallback. If both are missing or
    // empty, or the build config file does not exist, detectAppName decides.
    File buildConfig = myLayout.getEnvironment().getBundleBuildConfig().toFile();
    if (buildConfig.isFile()) {
      Properties buildProperties = ConfiguratorUtils.loadPropertiesFile(buildConfig);
      String name = buildProperties.getProperty(BundleBuildPropertyName.BUNDLE_PRODUCT_PRESENTATION_NAME_PROPERTY,
          buildProperties.getProperty(BundleBuildPropertyName.BUNDLE_PRODUCT_NAME_PROPERTY));
      if (!StringUtil.isEmpty(name)) return new AppNameImpl(name);
    }
    return AppNameImpl.detectAppName();
  }

  /**
   * Options of conf/&lt;app&gt;.jvmoptions, or of its default in launcher/conf before the first
   * configure.
   */
  @NotNull
  private List<String> readJvmOptions(@NotNull AppFilesEx files) throws IOException {
    // The saved file wins when it exists. The default is only read, never written, so listing or
    // running before configure leaves conf untouched. Lines are trimmed and blank or #-led ones
    // dropped, the same rule as JvmOptionsFile.read.
    JvmOptionsFile jvmOptionsFile = new JvmOptionsFile(files);
    if (jvmOptionsFile.getFile().isFile()) {
      return jvmOptionsFile.read();
    }
    Resource defaults = new AppFixedFilesImpl(myLayout.getAppHome()).resolveLauncherAppConfigFile(JvmOptionsFile.FILE_NAME_SUFFIX);
    List<String> result = new ArrayList<String>();
    if (defaults.exists()) {
      for (String line : StringUtil.splitByLines(FileUtil.loadText(defaults.getURL()))) {
        if (!line.trim().isEmpty() && !line.trim().startsWith("#")) result.add(line.trim());
      }
    }
    return result;
  }

  /**
   * java [persistent options] [plugin options] [--J options] -cp launcher/conf:lib/*.jar
   * com.jetbrains.launcher.ApplicationMain [--debug|--quiet] [--no-browser]; later options win,
   * as with the java command.
   */
  @NotNull
  private List<String> buildApplicationCommandLine(@NotNull final AppFilesImpl files, @NotNull LauncherArguments arguments) throws IOException {
    // Order is persistent, then plugin, then one-time: with -Xmx1g in the file and --J-Xmx2g
    // given, both appear and the later -Xmx2g takes effect.
    List<String> jvmOptions = new ArrayList<String>(readJvmOptions(files));
    jvmOptions.addAll(getPluginJvmOptions(files));
    jvmOptions.addAll(arguments.getOneTimeJvmOptions());

    List<String> classPath = new ArrayList<String>();
    // launcher/conf comes first on the class path, so its resources are found before those in
    // jars; jars of extra lib dirs derived from the collected JVM options come after the lib
    // folder's jars.
    classPath.add(new File(files.getAppHome(), "launcher/conf").getAbsolutePath());
    for (File jar : JarUtil.listJars(files.getAppLibFolder())) {
      classPath.add(jar.getAbsolutePath());
    }
    for (File extraLibDir : AppRuntimeUtil.getExtraLibDirs(jvmOptions, files.getAppLibFolder())) {
      for (File jar : JarUtil.listJars(extraLibDir)) {
        classPath.add(jar.getAbsolutePath());
      }
    }

    List<String> commandLine = new ArrayList<String>();
    commandLine.add(getJavaExecutable(files));
    commandLine.addAll(jvmOptions);
    commandLine.add("-cp");
    commandLine.add(StringUtil.join(classPath, File.pathSeparator));
    commandLine.add(ApplicationMain.class.getName());
    commandLine.addAll(arguments.toApplicationArguments());
    return commandLine;
  }

  /**
   * FJ_JAVA_EXEC, else the first line of conf/&lt;app&gt;.java.path, else the Java of this launcher.
   */
  @NotNull
  private static String getJavaExecutable(@NotNull AppConfigFilesImpl files) throws IOException {
    // An unset or empty variable falls through to the hint file, and a chosen value is trimmed;
    // the hint file is used only when it exists and yields at least one line.
    String explicitJava = ProcessEnvironment.get(JavaUtil.EXPLICIT_JAVA_ENV);
    if (!StringUtil.isEmpty(explicitJava)) return explicitJava.trim();
    File hintFile = files.getJavaHintFile();
    if (hintFile.isFile()) {
      List<String> lines = StringUtil.splitByLines(FileUtil.loadText(hintFile));
      if (!lines.isEmpty()) return lines.get(0).trim();
    }
    return JavaUtil.getCurrentJavaExecutablePath();
  }

  /**
   * Options of the JvmOptionsProvider plugins found in launcher/plugins.
   */
  @NotNull
  private List<String> getPluginJvmOptions(@NotNull AppFilesEx files) throws IOException {
    // No plugins folder means no options. Otherwise the folder and each jar in it form a class
    // loader whose parent is the launcher's, and ServiceLoader finds JvmOptionsProvider
    // implementations through it; each provider's options are appended in the order the loader
    // yields them.
    File pluginsFolder = files.getLauncherPluginsFolder();
    List<String> result = new ArrayList<String>();
    if (!pluginsFolder.isDirectory()) return result;

    List<URL> urls = new ArrayList<URL>();
    urls.add(FileUtil.toURL(pluginsFolder));
    for (File jar : JarUtil.listJars(pluginsFolder)) {
      urls.add(FileUtil.toURL(jar));
    }
    // Resolved once and shared with every provider through the PluginContext.
    final AppName appName = getAppName();
    PluginContext context = new PluginContext() {
      @NotNull
      @Override
      public AppName getAppName() {
        return appName;
      }
    };
    URLClassLoader pluginLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), Launcher.class.getClassLoader());
    for (JvmOptionsProvider provider : ServiceLoader.load(JvmOptionsProvider.class, pluginLoader)) {
      List<String> options = provider.getJvmOptions(context, files);
      log().debug("JVM options from " + provider.getClass().getName() + ": " + options);
      result.addAll(options);
    }
    return result;
  }

  /**
   * What the application process needs to find its files (read by AppFilesImpl.detectFiles).
   */
  @NotNull
  private static Map<String, String> getApplicationSystemProperties(@NotNull AppFilesEx files, @NotNull AppName appName) {
    // All paths are absolute, so the child's working directory does not change what they point to.
    Map<String, String> result = new LinkedHashMap<String, String>();
    result.put("launcher.app.home", files.getAppHome().getAbsolutePath());
    result.put("launcher.app.conf.dir", files.getAppConfFolder().getAbsolutePath());
    result.put("launcher.app.logs.dir", files.getAppLogsFolder().getAbsolutePath());
    result.put("launcher.logs.dir", files.getLauncherLogsFolder().getAbsolutePath());
    result.put("launcher.app.name", appName.getName());
    return result;
  }

  /**
   * Sets the exit flag, waits for the running launcher to release its lock, and kills the
   * application process after STOP_TIMEOUT_MS.
   */
  @NotNull
  private static LauncherExitCode stopRunningApplication(@NotNull AppFilesEx files, @NotNull AppName appName) throws IOException, InterruptedException {
    // Shutdown is judged by the lock, which run releases only after the application process has
    // ended and its runtime files are deleted. On timeout the application pid is killed and the
    // lock awaited for KILL_TIMEOUT_MS more, at most 130 000 ms in all; any failure there,
    // including a second timeout, returns ERROR.
    final File lockFile = RuntimeUtil.getLauncherLockFile(files.getLauncherLogsFolder());
    ConsoleLogger.info("Stopping " + appName.getCapitalizedName() + "...");
    RuntimeUtil.setExitFlag(files);
    try {
      waitForLockRelease(lockFile, STOP_TIMEOUT_MS);
    }
    catch (TimeoutException e) {
      log().warn(appName.getCapitalizedName() + " did not stop in " + STOP_TIMEOUT_MS + " ms, killing the application process");
      try {
        ProcessUtil.kill(RuntimeUtil.loadAppPid(files));
        waitForLockRelease(lockFile, KILL_TIMEOUT_MS);
      }
      catch (Exception killError) {
        ExceptionUtil.logError(log(), "Failed to stop " + appName.getCapitalizedName(), killError);
        ConsoleLogger.error("Failed to stop " + appName.getCapitalizedName() + ": " + killError.getMessage());
        return LauncherExitCode.ERROR;
      }
    }
    ConsoleLogger.info(appName.getCapitalizedName() + " is stopped");
    return LauncherExitCode.OK;
  }

  private static void waitForLockRelease(@NotNull final File lockFile, long timeoutMs) throws IOException, TimeoutException, InterruptedException {
    // The anonymous instance is not kept: the wait happens while it is constructed, and the
    // method's throws clause passes on the TimeoutException that ends it.
    new WaitFor<IOException>(timeoutMs) {
      @Override
      protected boolean condition() throws IOException {
        return !LauncherLock.isHeld(lockFile);
      }
    };
  }

  /**
   * Step of the launcher's destroyer: asks the application process to stop through the exit
   * flag, and destroys it when it is still alive after STOP_TIMEOUT_MS. Writes nothing to the
   * console, as the launcher's streams may be read only while the launcher's own threads live.
   */
  private static void stopApplicationProcess(@NotNull final Process process, @NotNull AppFilesEx files) {
    // Same two-minute wait as stop, but it watches the Process object, since this runs inside the
    // launcher. Any exception from the wait is only logged, and destroy is then called if the
    // process is still alive.
    try {
      RuntimeUtil.setExitFlag(files);
      new WaitFor<RuntimeException>(STOP_TIMEOUT_MS) {
        @Override
        protected boolean condition() {
          return !ProcessUtil.isAlive(process);
        }
      };
    }
    catch (Exception e) {
      log().warn("Application process did not stop gracefully: " + e);
    }
    if (ProcessUtil.isAlive(process)) {
      process.destroy();
    }
  }

  /**
   * Deletes each file that RuntimeUtil lists as an application runtime file; run calls this before
   * starting the child and again in its finally.
   */
  private static void deleteRuntimeFiles(@NotNull AppFiles files) {
    for (File file : RuntimeUtil.getAllAppRuntimeFiles(files)) {
      FileUtil.delete(file);
    }
  }
}
