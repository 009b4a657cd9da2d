package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A failed database backup ("DatabaseBackupError", linked from the backup config as "errors"): the
 * name of the backup file that failed ("fileName"), the error text ("errorMessage") and when it
 * happened ("date", epoch milliseconds).
 */
public class DatabaseBackupErrorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DatabaseBackupError";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
