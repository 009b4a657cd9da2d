/*
 * Registers the saved query predefined field, whose behaviour comes entirely from PredefinedField
 * and its constructor arguments.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldSavedQuery")
class PredefinedFieldSavedQuery : PredefinedField(2000, "predefined_field.saved_query", arrayOf("SAVED_QUERY"))
