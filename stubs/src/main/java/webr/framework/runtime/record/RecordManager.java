// Stand-in for the webr web framework, written from the project's callers.
package webr.framework.runtime.record;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "recordManager" bean: the id string of an entity (a record), and the entity of an id string
 * read in the store session of the thread.
 */
public class RecordManager {
  public String toIdString(Entity record) {
    return record == null ? null : record.toIdString();
  }

  /**
   * Null for null, a malformed id or a removed entity.
   */
  public Entity toRecord(String idString) {
    if (idString == null) {
      return null;
    }
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      throw new IllegalStateException("A record is read outside a store session: " + idString);
    }
    try {
      EntityId id = session.toEntityId(idString);
      return session.getEntity(id);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
