package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of the database backup: whether one runs, whether the last one was cancelled, and
 * (sent by a client) a request to stop the running one.
 */
public class BackupStatusJSON {
    private Boolean backupInProgress;
    private Boolean backupCancelled;
    private Boolean stopBackup;

    public BackupStatusJSON() {
    }

    @JsonProperty("backupInProgress")
    public Boolean isBackupInProgress() {
        return backupInProgress;
    }

    @JsonProperty("backupInProgress")
    public void setBackupInProgress(Boolean backupInProgress) {
        this.backupInProgress = backupInProgress;
    }

    @JsonProperty("backupCancelled")
    public Boolean isBackupCancelled() {
        return backupCancelled;
    }

    @JsonProperty("backupCancelled")
    public void setBackupCancelled(Boolean backupCancelled) {
        this.backupCancelled = backupCancelled;
    }

    @JsonProperty("stopBackup")
    public Boolean isStopBackup() {
        return stopBackup;
    }

    @JsonProperty("stopBackup")
    public void setStopBackup(Boolean stopBackup) {
        this.stopBackup = stopBackup;
    }

}
