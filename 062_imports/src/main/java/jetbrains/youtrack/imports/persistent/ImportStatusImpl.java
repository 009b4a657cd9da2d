package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What the script of an import reported ("ImportStatus"): each output is a property of the
 * entity, named by the output (e.g. "stage", "lastImportedIssueId", "errorMessage").
 */
public class ImportStatusImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ImportStatus";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public Comparable get(String name, Entity entity) {
    return entity.getProperty(name);
  }

  /**
   * Stores an output; a value that is not a string, number or flag is stored as its text, and null
   * removes the output.
   */
  public void set(String name, Object value, Entity entity) {
    if (value == null) {
      entity.deleteProperty(name);
    } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
      PrimitiveAssociationSemantics.set(entity, name, (Comparable) value);
    } else {
      PrimitiveAssociationSemantics.set(entity, name, value.toString(), String.class);
    }
  }

  public static Entity constructor() {
    return ((ImportStatusImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
