/*
 * Adds the base, library and log folders to the configuration files. Each is held as a raw path
 * from a system property or constructor argument and resolved lazily through its own PathHolder.
 * The launcher logs folder is resolved against the application logs folder, so the two are linked
 * through myAppLogsFolder.get(). getBaseFiles builds a sibling instance rooted at the base folder
 * that reuses every raw path, so the same settings are resolved for that new home.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.StringUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppFilesImpl extends AppConfigFilesImpl implements AppFilesEx {
  @Nullable
  public static AppFilesEx detectFiles() {
    AppConfigFilesEx appConfigFiles = detectConfigFiles();
    return appConfigFiles == null ? null : new AppFilesImpl(
        appConfigFiles,
        System.getProperty("launcher.base.dir"),
        System.getProperty("launcher.app.lib.dir"),
        System.getProperty("launcher.app.logs.dir"),
        System.getProperty("launcher.logs.dir")
    );
  }

  public AppFilesImpl(
      @NotNull AppConfigFilesEx appConfigFiles,
      @Nullable String baseDirPath,
      @Nullable String appLibDirPath,
      @Nullable String appLogsDirPath,
      @Nullable String launcherLogsDirPath
  ) {
    // Takes the conf raw path from the given files rather than from a property, so the
    // configuration folder setting carries over unchanged.
    this(appConfigFiles.getAppHome(),
        baseDirPath,
        appConfigFiles.getAppConfigRawPath(),
        appLibDirPath,
        appLogsDirPath,
        launcherLogsDirPath
    );
  }

  private AppFilesImpl(
      @NotNull File appHome,
      @Nullable String baseDirPath,
      @Nullable String appConfDirPath,
      @Nullable String appLibDirPath,
      @Nullable String appLogsDirPath,
      @Nullable String launcherLogsDirPath
  ) {
    super(appHome, appConfDirPath);

    myBaseFolder = new PathHolder(baseDirPath) {
      @NotNull
      @Override
      protected File resolve() {
        return resolvePath(getRawPath(), ".");
      }
    };

    myAppLibFolder = new PathHolder(appLibDirPath) {
      @NotNull
      @Override
      protected File resolve() {
        return resolvePath(getRawPath(), "lib");
      }
    };

    myAppLogsFolder = new PathHolder(appLogsDirPath) {
      @NotNull
      @Override
      protected File resolve() {
        return resolveAppLogsFolder(getRawPath());
      }
    };

    // This resolve reads myAppLogsFolder only when called, after the constructor has assigned it;
    // asking for the launcher logs therefore also resolves and caches the app logs folder.
    myLauncherLogsFolder = new PathHolder(launcherLogsDirPath) {
      @NotNull
      @Override
      protected File resolve() {
        return resolveLauncherLogsFolder(getRawPath());
      }
    };
  }

  @NotNull
  private File resolveAppLogsFolder(@Nullable String appLogsDirPath) {
    // A null raw path falls back to the name logs.
    return resolvePath(StringUtil.notNullize(appLogsDirPath, "logs"));
  }

  @NotNull
  private File resolveLauncherLogsFolder(@Nullable String launcherLogsDirPath) {
    // With no raw path, "." is resolved against the app logs folder.
    return resolvePath(myAppLogsFolder.get(), StringUtil.notNullize(launcherLogsDirPath, "."));
  }

  @NotNull
  public File getBaseFolder() {
    return myBaseFolder.get();
  }

  @NotNull
  public File getAppLibFolder() {
    return myAppLibFolder.get();
  }

  @Override
  @NotNull
  public File getAppLogsFolder() {
    return myAppLogsFolder.get();
  }

  @Override
  @NotNull
  public File getLauncherLogsFolder() {
    return myLauncherLogsFolder.get();
  }

  @Override
  @NotNull
  public AppFilesImpl getBaseFiles() {
    return createNewAppFiles(getBaseFolder());
  }

  @NotNull
  private AppFilesImpl createNewAppFiles(@NotNull File appHome) {
    // Raw paths, not resolved Files, are passed, so each folder is resolved again for the new
    // home.
    return new AppFilesImpl(
        appHome,
        myBaseFolder.getRawPath(),
        getAppConfigRawPath(),
        myAppLibFolder.getRawPath(),
        myAppLogsFolder.getRawPath(),
        myLauncherLogsFolder.getRawPath()
    );
  }

  @NotNull
  private final PathHolder myBaseFolder;
  @NotNull
  private final PathHolder myAppLibFolder;
  @NotNull
  private final PathHolder myAppLogsFolder;
  @NotNull
  private final PathHolder myLauncherLogsFolder;
}
