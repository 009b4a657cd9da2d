// Stand-in for the Xodus-DNQ text index (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.textindex;

import java.util.Collection;
import jetbrains.exodus.entitystore.Entity;

/** What the text index holds: the indexed entity types with their fields, and the index's version. */
public interface TextIndexMetaData {

  /** The fields of the type, or null if its entities are not indexed. */
  TextIndexEntityMetaData getEntityMetaData(String entityType);

  Collection<String> getEntityTypes();

  /** An index built under another label is built anew. */
  String getVersionLabel();

  /** Strips the markup from a field's text before it is indexed. */
  void setRemoveWikiFunction(RemoveWikiFunction function);

  RemoveWikiFunction getRemoveWikiFunction();

  interface RemoveWikiFunction {
    String removeWiki(Entity entity, String text);
  }
}
