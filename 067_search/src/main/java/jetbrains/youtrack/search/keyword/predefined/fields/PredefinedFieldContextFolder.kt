/*
 * Spring-registered predefined field for the context folder, tied to three tree keys (projects,
 * tags and saved queries), with no overridden search behaviour.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.parser.filter.TagPrefixTreeCreator
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldContextFolder")
internal class PredefinedFieldContextFolder : PredefinedField(
        ordinal = 2050,
        aliasKey = "predefined_field.context_folder",
        treeKey = arrayOf("PROJECT", TagPrefixTreeCreator.TAG, "SAVED_QUERY"))
