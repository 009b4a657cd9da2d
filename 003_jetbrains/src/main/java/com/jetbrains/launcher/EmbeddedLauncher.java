package com.jetbrains.launcher;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.io.InputStream;
import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the launcher of an unpacked bundle inside this JVM. The launcher is loaded from the bundle
 * itself, apart from this JVM's class path: a class loader over &lt;bundle home&gt;/launcher/conf
 * (launcher configuration) and the jars of &lt;bundle home&gt;/lib, whose parent is the platform
 * class loader. Its entry is the static method
 * {@value #LAUNCHER_MAIN_CLASS}.{@value #LAUNCHER_MAIN_METHOD}(PrintStream out, PrintStream err,
 * InputStream in, Map env, AtomicReference&lt;Runnable&gt; destroyer, String[] args), returning the
 * Integer exit code. The launcher learns the bundle home from the environment variable
 * JL_JAVA_PROPERTIES (-Dlauncher.app.home=...).
 */
public class EmbeddedLauncher {
  public static final String LAUNCHER_MAIN_CLASS = "com.jetbrains.launcher.Launcher";
  public static final String LAUNCHER_MAIN_METHOD = "embeddedMain";
  public static final String LAUNCHER_LIB_FOLDER = "lib";
  public static final String LAUNCHER_CONF_FOLDER = "launcher/conf";
  private static final String JAVA_PROPERTIES_ENV = "JL_JAVA_PROPERTIES";

  @NotNull
  private final File myBundleHome;
  @NotNull
  private final Method myMainMethod;
  @NotNull
  private final ExecutorService myExecutor;

  private EmbeddedLauncher(@NotNull File bundleHome, @NotNull Method mainMethod) {
    myBundleHome = bundleHome;
    myMainMethod = mainMethod;
    // Daemon threads: a finished command must not keep this JVM alive. At least two threads are
    // needed, as the destroyer runs while the command still occupies one.
    myExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
      private final AtomicInteger myCount = new AtomicInteger();

      @Override
      public Thread newThread(@NotNull Runnable r) {
        Thread thread = new Thread(r, "Embedded Launcher " + myCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  /**
   * @throws InvalidLauncherException when the bundle has no launcher jars or they hold no entry
   */
  @NotNull
  public static EmbeddedLauncher create(@NotNull File bundleHome) {
    File libFolder = new File(bundleHome, LAUNCHER_LIB_FOLDER);
    File[] jars = libFolder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".jar");
      }
    });
    if (jars == null || jars.length == 0) {
      throw new InvalidLauncherException("No launcher jars are found in " + libFolder);
    }
    Arrays.sort(jars);

    List<URL> urls = new ArrayList<URL>();
    try {
      urls.add(new File(bundleHome, LAUNCHER_CONF_FOLDER).toURI().toURL());
      for (File jar : jars) {
        urls.add(jar.toURI().toURL());
      }
    }
    catch (MalformedURLException e) {
      throw new InvalidLauncherException("Invalid launcher path in " + bundleHome, e);
    }
    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getPlatformClassLoader());

    try {
      Class<?> mainClass = Class.forName(LAUNCHER_MAIN_CLASS, true, loader);
      Method mainMethod = mainClass.getMethod(LAUNCHER_MAIN_METHOD, PrintStream.class, PrintStream.class, InputStream.class,
          Map.class, AtomicReference.class, String[].class);
      if (!Modifier.isStatic(mainMethod.getModifiers()) || mainMethod.getReturnType() != Integer.class) {
        throw new InvalidLauncherException(String.format("%s.%s of %s is not a static method returning Integer",
            LAUNCHER_MAIN_CLASS, LAUNCHER_MAIN_METHOD, libFolder));
      }
      return new EmbeddedLauncher(bundleHome, mainMethod);
    }
    catch (ClassNotFoundException e) {
      throw new InvalidLauncherException(String.format("Launcher class %s is not found in %s", LAUNCHER_MAIN_CLASS, libFolder), e);
    }
    catch (NoSuchMethodException e) {
      throw new InvalidLauncherException(String.format("Launcher method %s.%s is not found in %s",
          LAUNCHER_MAIN_CLASS, LAUNCHER_MAIN_METHOD, libFolder), e);
    }
  }

  /**
   * A launcher command, e.g. ["run", "--no-browser"], ready to start.
   */
  @NotNull
  public EmbeddedProcessBuilder process(@NotNull List<String> command) {
    EmbeddedProcessBuilder builder = new EmbeddedProcessBuilderImpl(myExecutor, myMainMethod, command);
    builder.addEnvVariables(System.getenv());
    builder.addEnvVariable(JAVA_PROPERTIES_ENV, toJvmOption("launcher.app.home", myBundleHome.getAbsolutePath()));
    return builder;
  }

  /**
   * -Dname=value, quoted when it holds whitespace (as the launcher parses it).
   */
  @NotNull
  private static String toJvmOption(@NotNull String name, @NotNull String value) {
    String option = "-D" + name + "=" + value;
    for (char c : option.toCharArray()) {
      if (Character.isWhitespace(c)) {
        return (option.indexOf('"') != -1 ? '\'' : '"') + option + (option.indexOf('"') != -1 ? '\'' : '"');
      }
    }
    return option;
  }

  /**
   * The platform class loader (Java 9+) or the extension class loader (Java 8): the JDK without
   * this JVM's class path.
   */
  @NotNull
  private static ClassLoader getPlatformClassLoader() {
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    return loader.getParent() != null ? loader.getParent() : loader;
  }
}
