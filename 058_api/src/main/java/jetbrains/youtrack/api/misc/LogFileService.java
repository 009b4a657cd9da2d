package jetbrains.youtrack.api.misc;

import java.io.File;

public interface LogFileService {
  /**
   * Get history log file
   *
   * @param logFile enum
   * @return log file to write to
   */
  File getLogFile(LogFile logFile);

  /**
   * Category names for debug logging, read and set as one collection.
   */
  Iterable<String> getDebugCategories();

  void setDebugCategories(Iterable<String> debugCategories);
}
