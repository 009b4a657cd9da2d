// Stand-in for the webr web framework's file uploads, written from the project's callers.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.File;

/**
 * Settings of file uploads (the "fileUploadParams" bean): files up to the threshold are kept in
 * memory, larger ones in the temporary folder; larger files than the maximum are refused.
 */
public class FileUploadParams {
  private int thresholdSize = 10 * 1024;
  private File tempFolder;
  private long maxFileUploadSize = 100L * 1024 * 1024;

  public int getThresholdSize() {
    return thresholdSize;
  }

  public void setThresholdSize(int thresholdSize) {
    this.thresholdSize = thresholdSize;
  }

  /**
   * Null means the system temporary folder.
   */
  public File getTempFolder() {
    return tempFolder;
  }

  public void setTempFolder(File tempFolder) {
    this.tempFolder = tempFolder;
  }

  public long getMaxFileUploadSize() {
    return maxFileUploadSize;
  }

  public void setMaxFileUploadSize(long maxFileUploadSize) {
    this.maxFileUploadSize = maxFileUploadSize;
  }
}
