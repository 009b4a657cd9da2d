/*
 * Spring-registered predefined field for comment authors that passes an empty tree key array and
 * overrides no search behaviour.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldCommentedBy")
internal class PredefinedFieldCommentedBy : PredefinedField(
        ordinal =  500,
        aliasKey  = "predefined_field.commented_by",
        treeKey = emptyArray())
