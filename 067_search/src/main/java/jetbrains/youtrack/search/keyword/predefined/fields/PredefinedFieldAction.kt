/*
 * Spring-registered predefined field for actions that only supplies constructor settings and
 * inherits all search behaviour from PredefinedField.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldAction")
internal class PredefinedFieldAction : PredefinedField(
        ordinal = 1500,
        aliasKey = "predefined_field.action",
        treeKey = arrayOf("ACTION"))
