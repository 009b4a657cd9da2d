/*
 * Parses query filters for custom fields that hold several groups per issue, reusing the
 * single-group parser and replacing only its field type and issue matching.
 */
package jetbrains.charisma.customfields.complex.group.parser

import jetbrains.charisma.customfields.complex.group.GroupFieldType
import jetbrains.charisma.customfields.complex.group.multiGroupFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

class ParserMultiGroupField(field: XdCustomFieldPrototype) :
    ParserGroupField(field) {
    override fun isMultivalue(): Boolean =
        true

    override val groupFieldType: GroupFieldType<*>
        get() = multiGroupFieldType
    /**
     * Returns groupFieldType, so both accessors resolve to the same multi-group type.
     */
    override val customFieldType: CustomFieldType<*, *>
        get() = groupFieldType

    override fun matchesIssue(
        issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity
    ): Boolean? {
        // A group filter matches when the filter's group entity is among the issue's stored groups
        // for this field prototype.
        return if (filterField is GroupFieldValue) {
            val userGroup = filterField.fieldValue
            (multiGroupFieldType.getValues(issue, customFieldPrototype)
                .contains(userGroup.entity) )
        } else {
            // Any other kind of filter value falls back to the parent's matching.
            super.matchesIssue(issue, filterField, context, me)
        }
    }
}
