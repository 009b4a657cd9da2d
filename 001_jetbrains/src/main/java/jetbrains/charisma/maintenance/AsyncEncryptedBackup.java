package jetbrains.charisma.maintenance;

import java.io.File;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a backup file to the client encrypted (bean "asyncEncryptedBackup"): the archive of
 * {@code file} is written to the response asynchronously, encrypted with {@code key} and the
 * initial vector {@code basicIV}.
 */
public interface AsyncEncryptedBackup {
  void writeBackup(HttpServletRequest request, HttpServletResponse response, byte[] key, long basicIV, File file);
}
