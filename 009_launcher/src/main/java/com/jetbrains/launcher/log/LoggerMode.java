package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the launcher logs: the log4j XML read from the launcher class path (launcher/conf), and the
 * log file written in the launcher logs folder, if any.
 */
public enum LoggerMode {
  /**
   * Errors go to the console only; nothing is written to disk (used before the logs folder is
   * known, and by short commands such as list).
   */
  CONSOLE_ERROR_ONLY("launcher-log4j-console.xml", null),
  /**
   * The launcher commands: a file in the launcher logs folder plus errors on the console.
   */
  LAUNCHER("launcher-log4j.xml", "@APP_FILE_NAME@.launcher.log"),
  /**
   * The application process: a file of its own in the launcher logs folder.
   */
  APPLICATION("launcher-log4j.xml", "@APP_FILE_NAME@.wrapper.log");

  @NotNull
  private final String myConfigFileName;
  @Nullable
  private final String myLogFileName;

  LoggerMode(@NotNull String configFileName, @Nullable String logFileName) {
    myConfigFileName = configFileName;
    myLogFileName = logFileName;
  }

  @NotNull
  public String getConfigFileName() {
    return myConfigFileName;
  }

  /**
   * May contain @APP_FILE_NAME@, which LogInitializer replaces.
   */
  @Nullable
  public String getLogFileName() {
    return myLogFileName;
  }

  public boolean isLogsFolderNeeded() {
    return myLogFileName != null;
  }
}
