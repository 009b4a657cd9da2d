/*
 * Spring-registered predefined field for the has keyword, using the CATEGORY tree key and no
 * overridden search behaviour.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldHas")
internal class PredefinedFieldHas : PredefinedField(
        ordinal = 2250,
        aliasKey = "predefined_field.has",
        treeKey = arrayOf("CATEGORY"))
