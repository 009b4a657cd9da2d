package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

/**
 * The "visible to" field: the groups and users an issue is restricted to (permittedGroup,
 * permittedUser). Users are looked up in the USER tree declared here, groups in the GROUP tree that
 * GroupTreeKeyExtender adds. Filtering and the visibility commands are done by UserFieldValue and
 * GroupFieldValue.
 */
@Service("predefinedFieldVisibleTo")
internal class PredefinedFieldVisibleTo : PredefinedField(
        ordinal = 2400,
        aliasKey = "predefined_field.visible_to",
        treeKey = arrayOf("USER"),
        multivalue = true)
