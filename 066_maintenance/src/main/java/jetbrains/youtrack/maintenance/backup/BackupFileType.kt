/*
 * Lists the two archive formats a backup file can take.
 */
package jetbrains.youtrack.maintenance.backup

enum class BackupFileType {
    TAR_GZ,
    ZIP
}
