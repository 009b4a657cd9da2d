/*
 * Registers the sort-by predefined field, which relies wholly on PredefinedField and its
 * constructor arguments.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldSortBy")
class PredefinedFieldSortBy : PredefinedField(2200, "predefined_field.sort_by", arrayOf("CATEGORY"))
