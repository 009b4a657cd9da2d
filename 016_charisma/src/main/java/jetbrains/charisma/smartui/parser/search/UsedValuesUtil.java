package jetbrains.charisma.smartui.parser.search;

import java.util.Map;
import jetbrains.charisma.smartui.watchFolder.ISavedQueryFieldValue;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * Reads back from a parsed search request which fields, values, saved queries and text it uses.
 */
public interface UsedValuesUtil {
  /**
   * The values given for each field named in the request, each value once per field.
   */
  Map<IField, Iterable<IFieldValue<Object>>> getFieldValues(IParseResult parseResult);

  /**
   * The values given without a field name, in request order.
   */
  Iterable<IFieldValue<Object>> getAloneFieldValues(IParseResult parseResult);

  Iterable<ISavedQueryFieldValue> getSavedQueries(IParseResult parseResult);

  /**
   * The fields of the "has" terms of the request.
   */
  Iterable<IField> getHasFields(IParseResult parseResult);

  boolean hasTextSearch(IParseResult parseResult);
}
