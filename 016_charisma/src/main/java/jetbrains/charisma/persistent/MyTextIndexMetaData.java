/*
 * Builds the final text-index metadata by merging each configured entity type's extractors into
 * one entry per type. It also copies every type's extractors onto all of its model subtypes. Both
 * setters must be called before init, which reads both lists; init then registers one entry per
 * collected type. If Issue has a subtype S, both Issue and S end up with Issue's seven extractors.
 */
package jetbrains.charisma.persistent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexEntityMetaDataImpl;
import jetbrains.exodus.textindex.TextIndexMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class MyTextIndexMetaData extends TextIndexMetaDataImpl {
  private ModelMetaData myModelMetaData;
  private List<TextIndexEntityMetaData> myTextIndexEntityMetaDatas;

  public String getVersionLabel() {
    return "youtrack text index version 45";
  }

  public void init() {
    // Merged entries keyed by entity type, so types listed twice, or reached both directly and as
    // a subtype, share one entry.
    Map<String, TextIndexEntityMetaDataImpl> normalized = MapSequence.fromMap(new HashMap<String, TextIndexEntityMetaDataImpl>());
    for (TextIndexEntityMetaData textIndexEntityMetaData : ListSequence.fromList(getTextIndexEntityMetaDatas())) {
      String entityType = textIndexEntityMetaData.getEntityType();
      copyFieldTextExtractors(normalized, entityType, textIndexEntityMetaData);
      // Types unknown to the model keep only their own entry, without subtypes.
      EntityMetaData entityMetaData = getModelMetaData().getEntityMetaData(entityType);
      if (entityMetaData != null) {
        for (String subTypeName : CollectionSequence.fromCollection(entityMetaData.getAllSubTypes())) {
          // A subtype that also has its own configured metadata receives both sets of fields in
          // the same entry.
          copyFieldTextExtractors(normalized, subTypeName, textIndexEntityMetaData);
        }
      }
    }
    // Registration waits until every merge is done, so each type is added once with its complete
    // extractor set.
    for (String entityType : SetSequence.fromSet(MapSequence.fromMap(normalized).keySet())) {
      addEntityMetaData(entityType, MapSequence.fromMap(normalized).get(entityType));
    }
  }

  public ModelMetaData getModelMetaData() {
    return myModelMetaData;
  }

  public void setModelMetaData(ModelMetaData value) {
    myModelMetaData = value;
  }

  public List<TextIndexEntityMetaData> getTextIndexEntityMetaDatas() {
    return myTextIndexEntityMetaDatas;
  }

  public void setTextIndexEntityMetaDatas(List<TextIndexEntityMetaData> value) {
    myTextIndexEntityMetaDatas = value;
  }

  private static void copyFieldTextExtractors(Map<String, TextIndexEntityMetaDataImpl> normalized, String entityType, TextIndexEntityMetaData metaData) {
    TextIndexEntityMetaDataImpl resultData = MapSequence.fromMap(normalized).get(entityType);
    // The entry for a type is created the first time it is reached.
    if (resultData == null) {
      resultData = new TextIndexEntityMetaDataImpl(entityType);
      MapSequence.fromMap(normalized).put(entityType, resultData);
    }
    for (String fieldName : metaData.getFieldNames()) {
      resultData.addTextExtractor(fieldName, metaData.getFieldTextExtractor(fieldName));
    }
  }
}
