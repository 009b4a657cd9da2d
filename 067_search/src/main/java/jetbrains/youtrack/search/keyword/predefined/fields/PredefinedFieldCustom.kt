/*
 * Spring-registered predefined field for custom fields, carrying only the CUSTOM tree key and
 * inheriting all search behaviour unchanged.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldCustom")
internal class PredefinedFieldCustom : PredefinedField(
        ordinal = 2600,
        aliasKey = "predefined_field.custom",
        treeKey = arrayOf("CUSTOM"))
