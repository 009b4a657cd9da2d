/*
 * Maps one application home directory to the launcher's fixed layout of folders, scripts and
 * config resources. The home comes from the launcher.app.home system property or the constructor,
 * and is canonicalized once. Folder getters build Files under it by nesting names such as
 * launcher, bin, conf and lib. App and service file names come from an app.names resource, read on
 * the first name lookup and cached. A config file is looked for first in the conf folder, then as
 * an entry inside a lib jar.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JarUtil;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.launcher.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppFixedFilesImpl implements AppFixedFilesEx
{

  /**
   * Returns null when launcher.app.home is unset, so callers can tell that no home was given.
   */
  @Nullable
  public static AppFixedFilesEx detectFixedFiles()
  {
    String appHome = System.getProperty("launcher.app.home");
    return appHome == null ? null : new AppFixedFilesImpl(new File(appHome));
  }

  @NotNull
  private final File myAppHome;

  /**
   * Stays null until the first name lookup, then holds the loaded names. It is left as empty
   * Properties if app.names is missing or unreadable.
   */
  @Nullable
  private Properties myAppNames;

  public AppFixedFilesImpl(@NotNull File appHome)
  {
    // Falls back to the absolute form if canonicalization fails, so the stored home is always
    // absolute.
    myAppHome = canonical(appHome);
  }

  @NotNull
  public File getAppHome()
  {
    return myAppHome;
  }


  @NotNull
  @Override
  public String getAppFileName()
  {
    return getAppName("app.file.name", "app");
  }

  @NotNull
  public File getAppBinFolder()
  {
    return new File(myAppHome, "bin");
  }

  @NotNull
  @Override
  public String getMovingSafePath(@NotNull File baseDir, @NotNull File file)
  {
    // A relative path is used only when both files lie on the same side of the home, both inside
    // or both outside, so it still holds if the home moves. For example, a base of home/conf and a
    // file under home/logs give a relative path, while a file outside the home keeps its absolute
    // path.
    boolean sameSide = FileUtil.isFileInside(myAppHome, baseDir) == FileUtil.isFileInside(myAppHome, file);
    return sameSide ? FileUtil.getRelativePath(baseDir, file) : file.getAbsolutePath();
  }

  @NotNull
  public File getLauncherFolder()
  {
    return new File(myAppHome, "launcher");
  }

  @NotNull
  @Override
  public File getAppScriptFile()
  {
    // With the default name "app", this gives bin/app.bat on Windows and bin/app.sh elsewhere.
    return new File(getAppBinFolder(), getAppFileName() + (SystemInfo.isWindows ? ".bat" : ".sh"));
  }

  @NotNull
  @Override
  public String getJetServiceExecutableName()
  {
    return getAppName("jetservice.file.name", "JetService");
  }

  @NotNull
  @Override
  public File getJetServiceExecutable()
  {
    // The .exe suffix is added on every platform.
    return new File(getLauncherBinFolder(), getJetServiceExecutableName() + ".exe");
  }

  @NotNull
  @Override
  public File getMacDaemonScriptFile()
  {
    return new File(getLauncherBinFolder(), "mac.daemon.sh");
  }

  @NotNull
  public File getLauncherBinFolder()
  {
    return new File(getLauncherFolder(), "bin");
  }

  @NotNull
  public File getLauncherConfFolder()
  {
    return new File(getLauncherFolder(), "conf");
  }

  @NotNull
  @Override
  public File getLauncherLibFolder()
  {
    return new File(getLauncherFolder(), "lib");
  }

  @NotNull
  @Override
  public File getLauncherPluginsFolder()
  {
    return new File(getLauncherFolder(), "plugins");
  }

  @NotNull
  @Override
  public File getAppWrapperLibFolder()
  {
    return new File(getLauncherLibFolder(), "app-wrapper");
  }

  @NotNull
  public Resource resolveLauncherConfigFile(@NotNull String fileName)
  {
    File configFile = new File(getLauncherConfFolder(), fileName);
    // Lookup order: a regular file in conf wins over a jar entry in lib. If neither is found, the
    // conf location is still returned, marked as missing.
    if (configFile.isFile())
      return new Resource(FileUtil.toURL(configFile), true);
    URL resource = findResource(getLauncherLibFolder(), fileName);
    if (resource != null) return new Resource(resource, true);
    return new Resource(FileUtil.toURL(configFile), false);
  }

  @NotNull
  public Resource resolveLauncherAppConfigFile(@NotNull String fileNameSuffix)
  {
    // With the default name "app" and a suffix ".properties", the lookup is for app.properties.
    return resolveLauncherConfigFile(getAppFileName() + fileNameSuffix);
  }

  public int getIntelliJPluginProtocolVersion()
  {
    return AppFixedFilesImpl.getIntelliJPluginProtocolVersion(getLauncherLibFolder());
  }

  public static int getIntelliJPluginProtocolVersion(@NotNull File libFolder)
  {
    return AppFixedFilesImpl.getProtocolVersion(AppFixedFilesImpl.findResource(libFolder, "intellij.plugin.protocol.version"));

  }

  private static int getProtocolVersion(@Nullable URL protocolVersionResourceUrl)
  {
    // Yields 0 when the resource is absent or its trimmed text is not an integer, so 0 means no
    // known version.
    if (protocolVersionResourceUrl != null)
    {
      try
      {
        return Integer.parseInt(FileUtil.loadText(protocolVersionResourceUrl).trim());
      }
      catch (Exception ignore)
      {

      }
    }
    return 0;
  }

  @Nullable
  private static URL findResource(@NotNull File libFolder, @NotNull String fileName)
  {
    try
    {
      File jarFile = JarUtil.findJarWithEntry(libFolder, fileName);
      return jarFile == null ? null : FileUtil.getFileInJarUrl(jarFile, fileName);
    }
    catch (IOException e) {
      // Errors while scanning the jars are treated like a missing entry.
      return null;
    }
  }

  @NotNull
  private String getAppName(@NotNull String propertyName, @NotNull String defaultValue)
  {
    // The default applies when the property is absent from app.names.
    return StringUtil.notNullize(getRawAppName(propertyName), defaultValue);
  }

  @Nullable
  private String getRawAppName(@NotNull String propertyName)
  {
    // The names are loaded once. The load goes through resolveLauncherConfigFile, which does not
    // read names, so it cannot recurse.
    if (myAppNames == null)
      myAppNames = readAppNames();
    return PropertiesUtil.getProperty(myAppNames, propertyName);
  }

  @NotNull
  private Properties readAppNames()
  {
    Properties properties = new Properties();
    Resource resource = resolveLauncherConfigFile("app.names");
    if (resource.exists()) {
      try {
        PropertiesUtil.loadFromUrl(properties, resource.getURL());
      }
      catch (IOException ignore)
      {

      }
    }
    return properties;
  }


  @NotNull
  public File resolvePath(@NotNull String path)
  {
    return resolvePath(myAppHome, path);
  }

  @NotNull
  @Override
  public File resolvePath(@Nullable String path, @NotNull String defaultPath)
  {
    return resolvePath(myAppHome, path, defaultPath);
  }

  @NotNull
  public File resolvePath(@NotNull File baseDir, @NotNull String path)
  {
    return canonical(FileUtil.resolvePath(baseDir, path));
  }

  @NotNull
  @Override
  public File resolvePath(@NotNull File baseDir, @Nullable String path, @NotNull String defaultPath)
  {
    // A null path selects defaultPath. Either path is resolved against baseDir and then
    // canonicalized.
    return path == null ? resolvePath(baseDir, defaultPath) : resolvePath(baseDir, path);
  }

  @NotNull
  private static File canonical(@NotNull File file)
  {
    try
    {
      return file.getCanonicalFile();
    }
    catch (IOException ignore)
    {
      return file.getAbsoluteFile();
    }
  }
}
