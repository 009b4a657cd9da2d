/*
 * Mutable data holder for backup settings: archive type, name prefix, folder paths, a read-only
 * flag, a schedule expression and a retention count. The status accessor has no backing field and
 * returns null. Values are stored as given, with no parsing, path resolution or range check.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.BackupSettings;

import org.jetbrains.annotations.Nullable;

public class BackupSettingsImpl extends SettingsImpl implements BackupSettings {
  private String myArchiveType;
  private String myNamePrefix;
  private String myBackupFolder;
  /**
   * Stored independently of myBackupFolder; this class performs no resolution, so the resolved
   * path stays null until a caller sets it.
   */
  private String myResolvedBackupFolder;
  private Boolean myDatabaseReadonly;
  /**
   * Kept as raw text; the expression is neither parsed nor validated here.
   */
  private String myCronExpression;
  /**
   * No range check is made, so zero, negative numbers and null are all stored as given.
   */
  private Integer myCountToKeep;

  @Nullable
  public Status getStatus() {
    return null;
  }

  /**
   * Delegates to getDatabaseReadonly, so both report the same wrapper, null included.
   */
  public Boolean isDatabaseReadonly() {
    return getDatabaseReadonly();
  }

  public String getArchiveType() {
    return myArchiveType;
  }

  public void setArchiveType(String value) {
    myArchiveType = value;
  }

  public String getNamePrefix() {
    return myNamePrefix;
  }

  public void setNamePrefix(String value) {
    myNamePrefix = value;
  }

  public String getBackupFolder() {
    return myBackupFolder;
  }

  public void setBackupFolder(String value) {
    myBackupFolder = value;
  }

  public String getResolvedBackupFolder() {
    return myResolvedBackupFolder;
  }

  public void setResolvedBackupFolder(String value) {
    myResolvedBackupFolder = value;
  }

  public Boolean getDatabaseReadonly() {
    return myDatabaseReadonly;
  }

  public void setDatabaseReadonly(Boolean value) {
    myDatabaseReadonly = value;
  }

  public String getCronExpression() {
    return myCronExpression;
  }

  public void setCronExpression(String cronExpression) {
    myCronExpression = cronExpression;
  }

  public Integer getCountToKeep() {
    return myCountToKeep;
  }

  public void setCountToKeep(Integer countToKeep) {
    myCountToKeep = countToKeep;
  }
}
