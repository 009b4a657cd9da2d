/*
 * Restores the names and query strings of saved searches from a tab-separated file under the
 * user's home directory, when a JVM system property enables it. apply reads each line, looks up
 * the entity in the current thread's transient store session and overwrites both fields; entities
 * already removed are logged and skipped.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRestoreAllSearchesFromFile extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringRestoreAllSearchesFromFile.class);

  public boolean shouldApply(Entity appData) {
    // Boolean.getBoolean is true only when the property is set to "true", so the refactoring is
    // skipped by default.
    return Boolean.getBoolean("jetbrains.youtrack.refactoring.restoreAllSearchesFromFile");
  }

  public void apply(final Entity entity) {
    try {
      BufferedReader brr = new BufferedReader(new InputStreamReader(new FileInputStream(System.getProperty("user.home") + File.separator + "teamsysdata" + File.separator + "sq.tsv"), "UTF-8"));
      try {
      String readLine;

      TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
      while ((readLine = brr.readLine()) != null) {
        // Each line needs at least three tab-separated columns (entity id, name, query), and any
        // further columns are ignored.
        String[] split = readLine.split("\t");
        String name = split[1];
        String query = split[2];
        // A line with an empty name or query leaves its entity unchanged.
        if (name != null && name.length() > 0 && query != null && query.length() > 0) {
          EntityId id = session.toEntityId(split[0]);
          try {
            Entity sq = DnqUtils.cast(session.getEntity(id), "SavedQuery");
            PrimitiveAssociationSemantics.set(sq, "name", name, String.class);
            PrimitiveAssociationSemantics.set(sq, "query", query, String.class);
          } catch (EntityRemovedInDatabaseException ignore) {
            if (log.isWarnEnabled()) {
              log.warn("SavedQuery " + id + " was removed");
            }
          }
        }
      }
      } finally {
        // Closing in finally releases the file even when a lookup or update throws.
        brr.close();
      }
    } catch (IOException ioe) {
      // Wrapping the IOException as an unchecked exception means a missing or unreadable file
      // stops the whole refactoring.
      throw new RuntimeException(ioe);
    }
  }
}
