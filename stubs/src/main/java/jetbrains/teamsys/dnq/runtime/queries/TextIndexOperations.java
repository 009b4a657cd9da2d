// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Full-text search of the MPS-generated code, on the application's text index, in the thread's session. */
public class TextIndexOperations {
  /** The application's manager (the last one created); Kotlin callers read this field, Java ones getTextIndexManager(). */
  public static volatile TextIndexManager textIndexManager;

  private TextIndexOperations() {
  }

  /** Makes the manager the one the static API works on (the last one created). */
  public static void setTextIndexManager(@NotNull TextIndexManager manager) {
    textIndexManager = manager;
  }

  @NotNull
  public static TextIndexManager getTextIndexManager() {
    TextIndexManager result = textIndexManager;
    if (result == null) {
      throw new IllegalStateException("No text index manager was created");
    }
    return result;
  }

  /** The entities of the type (among the source's, if given) whose text matches, best first. */
  public static Iterable<Entity> search(@Nullable Iterable<? extends Entity> source, String entityType, String text) {
    List<Entity> found = entities(getTextIndexManager().search(entityType, text, null));
    if (source == null) {
      return found;
    }
    Set<EntityId> among = new HashSet<EntityId>();
    for (Entity e : source) {
      among.add(e.getId());
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : found) {
      if (among.contains(e.getId())) {
        result.add(e);
      }
    }
    return result;
  }

  /** The entities of the type whose text in the field (all fields if null) matches, best first. */
  public static Iterable<Entity> searchField(String entityType, String text, @Nullable String fieldName) {
    return entities(getTextIndexManager().search(entityType, text, fieldName));
  }

  private static List<Entity> entities(List<EntityId> ids) {
    TransientStoreSession session = DnqUtils.getTransientStore().getThreadSessionOrThrow();
    List<Entity> result = new ArrayList<Entity>(ids.size());
    for (EntityId id : ids) {
      try {
        Entity e = session.getEntity(id);
        if (e != null) {
          result.add(e);
        }
      } catch (EntityRemovedInDatabaseException removed) {
        // indexed before it was removed: the index drops it with the next indexing
      }
    }
    return result;
  }
}
