/*
 * Tracks how much disk space the database uses. invalidate() measures the environment disk usage
 * plus the text index size, and the size of the backup directory, and caches both in volatile
 * fields for readers on other threads. The getters return the cached sums and add blob disk usage,
 * which is queried live on every call, but only once a first invalidate has run. A recalculation
 * that takes longer than a second is logged as a warning.
 */
package jetbrains.charisma.persistent;

import java.io.File;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreStatistics;
import jetbrains.exodus.env.EnvironmentStatistics;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.util.IOUtil;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.DatabaseSettingsFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiskSpaceManagement {
  protected static Log log = LogFactory.getLog(DiskSpaceManagement.class);
  private volatile long storageSize;
  private volatile long backupSize = 0;
  private volatile boolean onceInvalidated;

  public DiskSpaceManagement() {
    this.storageSize = 0;
    this.onceInvalidated = false;
  }

  public long getStorageSizeWithBackups() {
    return this.getStorageSize() + this.backupSize;
  }

  /**
   * Before the first invalidate this returns 0 and no blob usage is added.
   */
  public long getStorageSize() {
    long result = storageSize;
    if (onceInvalidated) {
      result += blobsDiskSpace();
    }
    return result;
  }

  public void invalidate() {
    Long started = System.currentTimeMillis();
    PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
    storageSize = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEnvironment().getStatistics().getStatisticsItem(EnvironmentStatistics.Type.DISK_USAGE).getTotal() + ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getStoreSize();
    long backupSize = 0;
    // Backups are measured only when the installation is not hosted and the resolved location is
    // an existing directory; otherwise the backup size stays 0.
    if (!ConfigurationUtil.isYoutrackHosted()) {
      String backupLocation = ((DatabaseSettingsFactory) ServiceLocator.getBean("databaseSettingsFactory")).resolveBackupLocation();
      if (backupLocation != null && backupLocation.length() > 0) {
        File dir = new File(backupLocation);
        if (dir.exists() && dir.isDirectory()) {
          backupSize = IOUtil.getDirectorySize(dir, "", false);
        }
      }
    }
    // The local backupSize shadows the field, so readers see only the finished value, written in a
    // single assignment.
    this.backupSize = backupSize;
    blobsDiskSpace();
    onceInvalidated = true;
    // The duration is now minus started, in milliseconds; a run of 1500 ms passes the 1000 ms
    // threshold and logs the storage size without backups.
    Long duration = DateTimeOperations.convert(DateTimeArithmetics.minus(Long.valueOf(System.currentTimeMillis()), started));
    if (duration > 1000 && log.isWarnEnabled()) {
      log.warn("Occupied disk space calculated for '" + store.getLocation() + "' in " + duration + "ms: [" + storageSize + "]");
    }
  }

  private long blobsDiskSpace() {
    return ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getStatistics().getStatisticsItem(PersistentEntityStoreStatistics.Type.BLOBS_DISK_USAGE).getTotal();
  }
}
