package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jetbrains.charisma.maintenance.CancellableBackupBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.DatabaseSettingsFactory;

/**
 * The folder the database backups are written to (bean "backupFolder"): the location of the
 * backup settings, else the location the database settings give. A backup file is named by the
 * backup name prefix, the time it was made and its archive extension.
 */
public class DatabaseBackupFolder {
  public static final String ZIP_EXTENSION = ".zip";
  public static final String TAR_GZ_EXTENSION = ".tar.gz";

  public DatabaseBackupFolder() {
  }

  private static CancellableBackupBean backupBean() {
    return (CancellableBackupBean) ServiceLocator.getBean("backupBean");
  }

  public File getRootBackupFolder() {
    Entity config = (Entity) ServiceLocator.getBean("databaseBackupConfig");
    String location = PrimitiveAssociationSemantics.get(config, "backupLocation", String.class, null);
    if (location == null || location.trim().length() == 0) {
      location = ((DatabaseSettingsFactory) ServiceLocator.getBean("databaseSettingsFactory")).resolveBackupLocation();
    }
    return new File(location);
  }

  /**
   * The file the next backup is written to; its folder is made when missing (a fresh installation has none yet).
   */
  public File getNextBackupFile() {
    String prefix = backupBean().getBackupNamePrefix();
    String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
    String extension = backupBean().getBackupToZip() ? ZIP_EXTENSION : TAR_GZ_EXTENSION;
    File root = getRootBackupFolder();
    root.mkdirs();
    return new File(root, (prefix == null ? "" : prefix) + time + extension);
  }

  /**
   * The backup files in the folder, the newest first.
   */
  public List<File> listBackupFiles() {
    final String prefix = backupBean().getBackupNamePrefix();
    File[] files = getRootBackupFolder().listFiles(new FileFilter() {
      public boolean accept(File file) {
        String name = file.getName();
        return file.isFile() && (prefix == null || name.startsWith(prefix)) && (name.endsWith(ZIP_EXTENSION) || name.endsWith(TAR_GZ_EXTENSION));
      }
    });
    if (files == null) {
      return Collections.emptyList();
    }
    List<File> result = new ArrayList<File>(Arrays.asList(files));
    Collections.sort(result, new Comparator<File>() {
      public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
      }
    });
    return result;
  }
}
