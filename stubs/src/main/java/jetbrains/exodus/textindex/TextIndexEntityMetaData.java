// Stand-in for the Xodus-DNQ text index (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.textindex;

import java.util.Collection;

/** The text fields indexed for the entities of one type, each with the extractor of its text. */
public interface TextIndexEntityMetaData {
  String getEntityType();

  Collection<String> getFieldNames();

  FieldTextExtractor getFieldTextExtractor(String fieldName);
}
