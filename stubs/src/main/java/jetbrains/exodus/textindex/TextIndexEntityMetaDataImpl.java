// Stand-in for the Xodus-DNQ text index (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.textindex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The text fields of one entity type; fields can be added while the application runs. */
public class TextIndexEntityMetaDataImpl implements TextIndexEntityMetaData {
  private final String entityType;
  private final Map<String, FieldTextExtractor> extractors = new LinkedHashMap<String, FieldTextExtractor>();

  public TextIndexEntityMetaDataImpl(String entityType) {
    this.entityType = entityType;
  }

  /** Indexes the text the extractor gives under the field name; a field added again gets the new extractor. */
  public void addTextExtractor(String fieldName, FieldTextExtractor extractor) {
    synchronized (extractors) {
      extractors.put(fieldName, extractor);
    }
  }

  @Override
  public String getEntityType() {
    return entityType;
  }

  @Override
  public Collection<String> getFieldNames() {
    synchronized (extractors) {
      return new ArrayList<String>(extractors.keySet());
    }
  }

  @Override
  public FieldTextExtractor getFieldTextExtractor(String fieldName) {
    synchronized (extractors) {
      return extractors.get(fieldName);
    }
  }

  @Override
  public String toString() {
    return entityType + getFieldNames();
  }
}
