/*
 * Registers the similar-to predefined field with inherited behaviour only. The class is open, so
 * it can be subclassed.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldSimilarTo")
open class PredefinedFieldSimilarTo : PredefinedField(1925, "predefined_field.similar_to", arrayOf("ISSUE_ID", "ISSUE_NUMBER"))
