package jetbrains.charisma.maintenance;

import java.util.List;

import jetbrains.exodus.backup.BackupBean;
import jetbrains.exodus.backup.BackupStrategy;
import jetbrains.exodus.backup.Backupable;
import jetbrains.exodus.backup.VirtualFileDescriptor;

/**
 * The database backup (bean "backupBean") that can be stopped while it runs: once cancelled, the
 * backup strategy reports itself interrupted, so no more files are written. Starting the next
 * backup clears the cancellation.
 */
public class CancellableBackupBean extends BackupBean {
  private volatile boolean cancelled;

  public CancellableBackupBean(Backupable target) {
    super(target);
  }

  public CancellableBackupBean(List<Backupable> targets) {
    super(targets);
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Stops the backup that runs.
   */
  public void cancel() {
    cancelled = true;
  }

  @Override
  public void setBackupStartTicks(long backupStartTicks) {
    if (backupStartTicks > 0) {
      cancelled = false;
    }
    super.setBackupStartTicks(backupStartTicks);
  }

  @Override
  public BackupStrategy getBackupStrategy() {
    final BackupStrategy strategy = super.getBackupStrategy();
    return new BackupStrategy() {
      @Override
      public void beforeBackup() throws Exception {
        strategy.beforeBackup();
      }

      @Override
      public Iterable<VirtualFileDescriptor> getContents() {
        return strategy.getContents();
      }

      @Override
      public void afterBackup() throws Exception {
        strategy.afterBackup();
      }

      @Override
      public boolean isInterrupted() {
        return cancelled || strategy.isInterrupted();
      }

      @Override
      public void onError(Throwable t) {
        strategy.onError(t);
      }

      @Override
      public long acceptFile(VirtualFileDescriptor file) {
        return strategy.acceptFile(file);
      }
    };
  }
}
