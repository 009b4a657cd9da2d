package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "ShortcutsJSON" entities: the keyboard shortcut schemes the server offers, each with its id,
 * title and (but for the supplied default scheme, whose keys are the application's own) the
 * scheme as JSON text (see Shortcuts). The scheme in use is named by the "serverShortcuts"
 * property of the application metadata.
 */
public class ShortcutsJSONImpl extends BasePersistentClassImpl {
  /**
   * The id of the supplied default scheme.
   */
  public static final String DEFAULT_ID = "default";

  private static String __ENTITY_TYPE__ = "ShortcutsJSON";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String id, String title, String json, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "id", id, String.class);
    PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
    PrimitiveAssociationSemantics.set(entity, "json", json, String.class);
    return entity;
  }

  public String getTitle(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "title", String.class, null);
  }

  /**
   * The scheme as JSON text; null for the supplied default scheme.
   */
  public String getJson(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "json", String.class, null);
  }

  public void setContent(String title, String json, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
    PrimitiveAssociationSemantics.set(entity, "json", json, String.class);
  }

  public static Entity constructor(String id, String title, String json) {
    return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(id, title, json, __ENTITY_TYPE__);
  }

  /**
   * The scheme with the given id, or null.
   */
  public static Entity findById(String id) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("id", id)));
  }
}
