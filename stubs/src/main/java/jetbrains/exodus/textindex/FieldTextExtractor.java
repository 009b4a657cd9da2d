// Stand-in for the Xodus-DNQ text index (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.textindex;

import jetbrains.exodus.entitystore.Entity;

/** Gives the text of one indexed field of an entity (null: the field has no text). */
public interface FieldTextExtractor {
  String getText(Entity entity);
}
