/*
 * Settings of the backup job: job status, a read-only database flag, the archive type and name
 * prefix, the folder as configured and as resolved, a cron schedule and how many backups to keep.
 */
package jetbrains.jetpass.api.settings;

public interface BackupSettings extends Settings {

    Status getStatus();

    Boolean isDatabaseReadonly();

    String getArchiveType();

    String getNamePrefix();

    String getBackupFolder();

    String getResolvedBackupFolder();

    String getCronExpression();

    Integer getCountToKeep();

    /**
     * State of the backup job.
     */
    interface Status {
    }
}
