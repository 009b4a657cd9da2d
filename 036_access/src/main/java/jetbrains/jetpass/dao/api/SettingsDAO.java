package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.settings.BackupSettings;
import jetbrains.jetpass.api.settings.ClientCertAuthSettings;
import jetbrains.jetpass.api.settings.JabberSettings;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.SMTPSettings;
import jetbrains.jetpass.api.settings.Settings;
import org.jetbrains.annotations.NotNull;

/**
 * Reads and changes the settings of the service.
 */
public interface SettingsDAO {
  @NotNull
  PublicSettings getPublicSettings() throws DataAccessException;

  @NotNull
  LicenseSettings getLicenseSettings() throws DataAccessException;

  @NotNull
  SMTPSettings getSMTPSettings() throws DataAccessException;

  @NotNull
  JabberSettings getJabberSettings() throws DataAccessException;

  @NotNull
  BackupSettings getBackupSettings() throws DataAccessException;

  /**
   * The settings of the login with a client certificate (the header a proxy passes the
   * certificate in).
   */
  @NotNull
  ClientCertAuthSettings getClientCertAuthSettings() throws DataAccessException;

  /**
   * Changes the settings with the id: the fields of the change that are set replace the stored
   * ones. Returns the settings as stored then.
   */
  @NotNull
  <T extends Settings> T update(@NotNull String id, @NotNull T change) throws DataAccessException;
}
