package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;
import java.io.IOException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FileUtils;

/**
 * A stored script ("Script"): its package ("packageName") and name, its text (blob "script"), and
 * for debugging a file path ("filePath") whose file, when it exists, is run instead of the stored
 * text.
 */
public class ScriptImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Script";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public ScriptFullName getFullName(Entity entity) {
    return new ScriptFullName((String) PrimitiveAssociationSemantics.get(entity, "packageName", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
  }

  /**
   * The text to run: the debug file when one is set and exists, else the stored text.
   */
  public String getSource(Entity entity) throws IOException {
    String filePath = (String) PrimitiveAssociationSemantics.get(entity, "filePath", String.class, null);
    if (filePath != null && filePath.length() > 0) {
      File file = new File(filePath);
      if (file.isFile()) {
        return FileUtils.readFileToString(file, "UTF-8");
      }
    }
    return PrimitiveAssociationSemantics.getBlobAsString(entity, "script");
  }

  /**
   * The script of that full name, or null when none is stored.
   */
  public static Entity find(ScriptFullName fullName) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new And(new PropertyEqual("packageName", fullName.getPackageName()), new PropertyEqual("name", fullName.getName()))));
  }
}
