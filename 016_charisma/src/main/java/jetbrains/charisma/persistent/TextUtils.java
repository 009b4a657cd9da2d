/*
 * Builds the issue texts the text index searches: attachment file names, comment texts and field
 * values. Each piece goes through append, which skips null or empty pieces and puts a newline only
 * between pieces.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The texts of an issue the text index searches, one piece per line.
 */
public class TextUtils {
  /**
   * Not instantiated; only the static methods are used.
   */
  private TextUtils() {
  }

  public static String getSummary(Entity issue) {
    return (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
  }

  /**
   * The names of the files (attachments) that are not removed.
   */
  public static String aggregateFiles(Iterable<Entity> files) {
    StringBuilder text = new StringBuilder();
    for (Entity file : files) {
      // Boolean.TRUE.equals treats a missing (null) removed flag as not removed, so such files are
      // kept.
      if (Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(file, "removed", Boolean.class, null))) {
        continue;
      }
      append(text, ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).getName(file));
    }
    return text.toString();
  }

  /**
   * The texts of the comments that are not deleted.
   */
  public static String aggregateComments(Iterable<Entity> comments) {
    StringBuilder text = new StringBuilder();
    for (Entity comment : comments) {
      if (Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null))) {
        continue;
      }
      append(text, PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    }
    return text.toString();
  }

  /**
   * The values of the issue's fields in its project, as text.
   */
  public static String aggregateFields(Entity issue) {
    StringBuilder text = new StringBuilder();
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // An issue without a project has no fields to read, so the result is empty.
    if (EntityOperations.equals(project, null)) {
      return "";
    }
    // Values come in the order of the project's fields, and each field's persistent class turns
    // the issue's value into text.
    for (Entity field : AssociationSemantics.getToMany(project, "fields")) {
      append(text, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueString(issue, field));
    }
    return text.toString();
  }

  private static void append(StringBuilder text, String piece) {
    if (piece == null || piece.length() == 0) {
      return;
    }
    // The separator goes only between pieces, so a skipped piece leaves no blank line: for
    // example, the pieces "a", "" and "b" give "a\nb".
    if (text.length() > 0) {
      text.append('\n');
    }
    text.append(piece);
  }
}
