/*
 * Single-valued variant of the group field parser. It supplies singleGroupFieldType as both the
 * group type and the custom field type. It overrides matchesIssue so that a group filter matches
 * only when the single group stored on the issue is that group.
 */
package jetbrains.charisma.customfields.complex.group.parser

import jetbrains.charisma.customfields.complex.group.GroupFieldType
import jetbrains.charisma.customfields.complex.group.singleGroupFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

class ParserSingleGroupField(field: XdCustomFieldPrototype) :
    ParserGroupField(field) {
    override val groupFieldType: GroupFieldType<*>
        get() = singleGroupFieldType
    override val customFieldType: CustomFieldType<*, *>
        get() = groupFieldType

    override fun matchesIssue(
        issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity
    ): Boolean? {
        return if (filterField is GroupFieldValue) {
            // getValue reads the one group stored for this field on the issue, and the result may
            // be null.
            val userGroup = singleGroupFieldType.getValue(issue, customFieldPrototype)
            // The stored group entity must be the filter value's entity. A null stored group never
            // matches.
            userGroup == filterField.fieldValue.entity
        } else {
            // Any filter value that is not a group is matched by the parent.
            super.matchesIssue(issue, filterField, context, me)
        }
    }
}
