package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Who may see ("sharingSetting") or update ("updateShareSetting") a watch folder: the settings
 * belong to the folder and name the user group the folder is shared with.
 */
public class SharingSettingImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SharingSetting";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((SharingSettingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
