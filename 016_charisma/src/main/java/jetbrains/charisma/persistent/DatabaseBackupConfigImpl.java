package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.DatabaseSettingsFactory;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;

/**
 * The settings of the database backups ("DatabaseBackupConfig", one in the database): whether and
 * when backups are made, where to and in which archive format, how many are kept, who is told of
 * failures; and the time the disk is expected to be full at the rate it fills
 * ("timeToExhaustDisk", in milliseconds, 0 when not expected soon).
 */
public class DatabaseBackupConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DatabaseBackupConfig";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * "zip" or "tar.gz", the archive the backups are written as.
   */
  public String getArchiveFormat(Entity entity) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(entity, "zipArhive", Boolean.class, null)) ? "zip" : "tar.gz";
  }

  /**
   * The time left until the disk is full, in words of the user's language (e.g. "5 hours and 3
   * minutes"); null when the disk is not expected to be full soon.
   */
  public String getFormattedTimeToExhaustDisk(Entity entity) {
    Long millis = PrimitiveAssociationSemantics.get(entity, "timeToExhaustDisk", Long.class, null);
    if (millis == null || millis.longValue() <= 0) {
      return null;
    }
    Period period = new Period(millis.longValue(), PeriodType.dayTime()).withMillis(0).withSeconds(0);
    if (period.toStandardDuration().getMillis() == 0) {
      period = new Period(millis.longValue(), PeriodType.dayTime()).withMillis(0);
    }
    return PeriodFormat.wordBased(((Localizer) ServiceLocator.getBean("localizer")).getLocale()).print(period);
  }

  /**
   * Sets the backup location to the one the database settings give.
   */
  public void resetBackupLocationToDefault(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "backupLocation", ((DatabaseSettingsFactory) ServiceLocator.getBean("databaseSettingsFactory")).resolveBackupLocation(), String.class);
  }

  /**
   * The free space, in bytes, on the disk of the backup location (0 when it does not exist).
   */
  public long getAvailableBytes(Entity entity) {
    String location = PrimitiveAssociationSemantics.get(entity, "backupLocation", String.class, null);
    if (location == null || location.trim().length() == 0) {
      location = ((DatabaseSettingsFactory) ServiceLocator.getBean("databaseSettingsFactory")).resolveBackupLocation();
    }
    return location == null ? 0L : new File(location).getUsableSpace();
  }

  /**
   * Run at start: a backup location left unset is set to the one the database settings give.
   */
  public void checkDefaults(Entity entity) {
    String location = PrimitiveAssociationSemantics.get(entity, "backupLocation", String.class, null);
    if (location == null || location.trim().length() == 0) {
      resetBackupLocationToDefault(entity);
    }
  }

  /**
   * The latest of the failures recorded in the backup settings ("errors"), or null.
   */
  public static Entity getLastError() {
    return latest(AssociationSemantics.getToMany((Entity) ServiceLocator.getBean("databaseBackupConfig"), "errors"));
  }

  /**
   * The message of the latest failure recorded for the backup file (by its name), or null.
   */
  public static String getErrorForBackupFile(File file) {
    Entity error = latest(QueryOperations.query(AssociationSemantics.getToMany((Entity) ServiceLocator.getBean("databaseBackupConfig"), "errors"), "DatabaseBackupError", new PropertyEqual("fileName", file.getName())));
    return error == null ? null : PrimitiveAssociationSemantics.get(error, "errorMessage", String.class, null);
  }

  private static Entity latest(Iterable<Entity> errors) {
    Entity result = null;
    long resultDate = Long.MIN_VALUE;
    for (Entity error : errors) {
      Long date = PrimitiveAssociationSemantics.get(error, "date", Long.class, null);
      long d = date == null ? Long.MIN_VALUE : date.longValue();
      if (result == null || d > resultDate) {
        result = error;
        resultDate = d;
      }
    }
    return result;
  }
}
