/*
 * Runs a method of a class loaded from the jar files in given directories, using a fresh
 * URLClassLoader built on each call. That loader is the thread's context class loader during the
 * call, and the previous loader is put back afterwards. Only NoSuchMethodException reaches the
 * caller of callMethod; other failures, including exceptions thrown by the invoked method, are
 * logged.
 */
package com.jetbrains.service.util;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClazzLoader {
  private static final Logger LOG = LoggerFactory.getLogger(ClazzLoader.class);

  /**
   * A missing main(String[]) is logged rather than thrown.
   */
  public static void callMain(File[] libDir, String class2Name, String[] args) {
    try {
      callMethod(libDir, class2Name, "main", new Class[]{String[].class}, new Object[]{args});
    } catch (NoSuchMethodException e) {
      LOG.error("", e);
    }
  }

  public static void callMethod(File[] libDir, String class2Name, String methodName, Class[] paramTypes, Object[] paramValuesArray) throws NoSuchMethodException {
    callMethod(libDir, class2Name, methodName, paramTypes, paramValuesArray, null);
  }

  public static void callMethod(File[] libDir, String class2Name, String methodName, Class[] paramTypes, Object[] paramValuesArray,
      ClassLoader parent) throws NoSuchMethodException {
    URLClassLoader cl = getClassLoaderByLibDir(libDir, parent);

    final ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(cl);

      final Class<?> aClass = cl.loadClass(class2Name);
      // Loading delegates to the parent first, so a class the parent can already see comes from
      // the parent. That case is only logged, and nothing is invoked.
      if (aClass.getClassLoader() != cl) {
        LOG.error("Failed to load class " + class2Name + " using new class loader");
      } else {
        Method method = aClass.getMethod(methodName, paramTypes);

        // A non-static method needs an instance, which is made with the no-argument constructor.
        Object instance = Modifier.isStatic(method.getModifiers()) ? null : aClass.newInstance();

        method.invoke(instance, paramValuesArray);
      }
    } catch (NoSuchMethodException e) {
      throw e;
    } catch (InvocationTargetException e) {
      // The full wrapper goes to the debug log, while the warn log gets the invoked method's own
      // exception when there is one.
      if (e.getCause() != null)
        LOG.debug("", e);
      LOG.warn("", e.getCause() == null ? e : e.getCause());
    } catch (Exception e) {
      LOG.warn("", e);
    } finally {
      Thread.currentThread().setContextClassLoader(currentClassLoader);
    }
  }

  @NotNull
  private static URLClassLoader getClassLoaderByLibDir(@NotNull File[] libDir, ClassLoader parent) {
    List<File> files = new ArrayList<>();

    // Only regular .jar files directly inside each directory are used. Subdirectories are not
    // searched, and an entry for which listFiles returns null, such as a non-directory, is
    // skipped.
    for (File dir : libDir) {
      File[] lfiles = dir.listFiles(new FileFilter() {
        @Override
        public boolean accept(@NotNull File pathname) {
          return pathname.isFile() && pathname.getName().endsWith(".jar");
        }
      });
      if (lfiles != null)
        files.addAll(Arrays.asList(lfiles));
    }
    final URL[] urls = new URL[files.size()];
    int i = 0;
    for (File file : files) {
      try {
        urls[i] = file.toURI().toURL();
        i++;
      } catch (MalformedURLException e) {
        LOG.error("", e);
      }
    }

    return new URLClassLoader(urls, parent);
  }
}
