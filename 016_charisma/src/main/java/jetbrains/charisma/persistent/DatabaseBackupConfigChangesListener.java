/*
 * Listens for updates to the backup configuration entity and pushes the changed values into the
 * "backupBean". A changed backup location updates the bean's path, and a changed zip flag updates
 * its archive mode. Each applied change is written to the "security" log.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.maintenance.CancellableBackupBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseBackupConfigChangesListener extends EntityAdapter<Entity> {
  private static final Log securityLog = LogFactory.getLog("security");

  public void updatedSync(Entity oldEntity, Entity currentEntity) {
    // Location changes are ignored on hosted installations. The path that gets logged and applied
    // is the absolute root folder from the "backupFolder" bean, not the raw property value.
    if (!ConfigurationUtil.isYoutrackHosted() && differsBackupLocation(PrimitiveAssociationSemantics.get(oldEntity, "backupLocation", String.class, null), PrimitiveAssociationSemantics.get(currentEntity, "backupLocation", String.class, null))) {
      String path = ((DatabaseBackupFolder) ServiceLocator.getBean("backupFolder")).getRootBackupFolder().getAbsolutePath();
      securityLog.info("Backup path changed to: " + path);
      ((CancellableBackupBean) ServiceLocator.getBean("backupBean")).setBackupPath(path);
    }
    // The zip flag is applied whether or not the installation is hosted.
    if (differsZipArchive(PrimitiveAssociationSemantics.get(oldEntity, "zipArhive", Boolean.class, null), PrimitiveAssociationSemantics.get(currentEntity, "zipArhive", Boolean.class, null))) {
      securityLog.info("Backup archive format changed to: " + ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(currentEntity, "DatabaseBackupConfig")).getArchiveFormat(currentEntity));
      ((CancellableBackupBean) ServiceLocator.getBean("backupBean")).setBackupToZip((Boolean) PrimitiveAssociationSemantics.get(currentEntity, "zipArhive", Boolean.class, null));
    }
  }

  /**
   * Null-safe inequality: null against null gives false, and null against "x" gives true.
   */
  private static boolean differsBackupLocation(Object left, Object right) {
    return left != null ?  !(left.equals(right)) : left != right;
  }

  private static boolean differsZipArchive(Object left, Object right) {
    return left != null ?  !(left.equals(right)) : left != right;
  }

}
