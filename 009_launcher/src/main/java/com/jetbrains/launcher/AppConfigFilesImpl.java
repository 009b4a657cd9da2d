/*
 * Extends the fixed application files with a configuration folder and the files named inside it.
 * The folder path comes from the launcher.app.conf.dir system property or a constructor argument.
 * It is kept raw and resolved only on first use through a PathHolder, whose resolved File every
 * getter then reuses. Config file names join the application file name with a suffix, and a hash
 * over their modification times lets callers notice changes.
 */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppConfigFilesImpl extends AppFixedFilesImpl implements AppConfigFilesEx {
  @NotNull
  private static final String JAVA_CUSTOM_PATH_FILE_NAME_SUFFIX = ".java.path";

  @Nullable
  public static AppConfigFilesEx detectConfigFiles() {
    AppFixedFilesEx appFixedFiles = detectFixedFiles();
    // Yields null when the fixed files cannot be detected; an unset property leaves the raw path
    // null for resolvePath to handle.
    return appFixedFiles == null ? null : new AppConfigFilesImpl(
        appFixedFiles,
        System.getProperty("launcher.app.conf.dir")
    );
  }

  public AppConfigFilesImpl(
      @NotNull AppFixedFilesEx appFixedFiles,
      @Nullable String appConfDirPath
  ) {
    this(appFixedFiles.getAppHome(), appConfDirPath);
  }

  protected AppConfigFilesImpl(
      @NotNull File appHome,
      @Nullable String appConfDirPath
  ) {
    super(appHome);

    myAppConfFolder = new PathHolder(appConfDirPath) {
      @NotNull
      @Override
      protected File resolve() {
        return resolvePath(getRawPath(), "conf");
      }
    };
  }

  @NotNull
  public File getAppConfFolder() {
    return myAppConfFolder.get();
  }

  @NotNull
  public File getAppInternalConfFolder() {
    return new File(getAppConfFolder(), "internal");
  }

  // Windows service/Mac daemon settings

  @NotNull
  public File getWinServiceConfigFile() {
    return new File(getAppInternalConfFolder(), "launcher.service.settings.xml");
  }

  @NotNull
  public File getMacDaemonConfigFile() {
    return new File(getAppInternalConfFolder(), "launcher.daemon.plist");
  }


  @NotNull
  public File getJavaHintFile() {
    return getAppConfigFile(JAVA_CUSTOM_PATH_FILE_NAME_SUFFIX);
  }


  @NotNull
  public File getAppConfigFile(@NotNull String fileNameSuffix) {
    // For example, the suffix ".jvmoptions" gives the application file name followed by
    // .jvmoptions inside the conf folder.
    return new File(getAppConfFolder(), getAppFileName() + fileNameSuffix);
  }

  /**
   * Calculate last-modified-based hash value
   */
  public int getAppConfigHash() {
    return getFilesHash(
        getAppConfigFile(".launch.config"),
        getAppConfigFile(".jvmoptions")
    );
  }

  /**
   * Calculate last-modified-based hash value
   */
  private static int getFilesHash(@NotNull File... files) {
    int result = 0;

    for (File file : files) {
      // Order matters: with times 1000 then 0 the result is 31*1000+0 = 31000, while 0 then 1000
      // gives 1000; a time of 0, which File.lastModified reports for a missing file, still shifts
      // the hash.
      result = 31 * result + new Long(file.lastModified()).hashCode();
    }

    return result;
  }

  @Override
  @Nullable
  public String getAppConfigRawPath() {
    return myAppConfFolder.getRawPath();
  }

  @NotNull
  private final PathHolder myAppConfFolder;

  protected abstract static class PathHolder {
    protected PathHolder(@Nullable String rawPath) {
      myRawPath = rawPath;
    }

    @Nullable
    protected String getRawPath() {
      return myRawPath;
    }

    @NotNull
    protected File get() {
      // Resolution is deferred and cached, so resolve runs once per holder and later changes to
      // what it reads are not seen.
      if (myResolvedPath == null) {
        myResolvedPath = resolve();
      }

      return myResolvedPath;
    }

    @NotNull
    protected abstract File resolve();

    @Nullable
    private final String myRawPath;
    @Nullable
    private File myResolvedPath;
  }
}
