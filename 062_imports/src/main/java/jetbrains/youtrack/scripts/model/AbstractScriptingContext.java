package jetbrains.youtrack.scripts.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What a running script keeps besides its variables: the temporary files it made (e.g. downloaded
 * attachments), which are deleted once the changes using them are flushed or reverted.
 */
public abstract class AbstractScriptingContext {
  private static final Log log = LogFactory.getLog(AbstractScriptingContext.class);

  private final List<File> tempFiles = new ArrayList<File>();

  /**
   * A new empty temporary file, deleted by the next clearTempFiles.
   */
  public File createTempFile(String prefix, String suffix) throws IOException {
    File file = File.createTempFile(prefix, suffix);
    tempFiles.add(file);
    return file;
  }

  public void clearTempFiles() {
    for (File file : tempFiles) {
      if (file.exists() && !file.delete() && log.isWarnEnabled()) {
        log.warn("Can't delete temporary file " + file);
      }
    }
    tempFiles.clear();
  }
}
