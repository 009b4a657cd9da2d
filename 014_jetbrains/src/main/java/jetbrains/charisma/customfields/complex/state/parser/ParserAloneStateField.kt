/*
 * Extends the bundle field parser for states so that GroupStateFieldValue queries are answered
 * from each issue's resolved property instead of from specific state values; any other value goes
 * to the base class unchanged. Acceptance and id lookup for group values both depend on the
 * state-type field prototypes the current user may read.
 */
package jetbrains.charisma.customfields.complex.state.parser

import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

class ParserAloneStateField(fieldType: SingleStateFieldType) : ParserAloneBundleField<XdState>(fieldType) {

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<out Any>): Boolean {
        if (value !is GroupStateFieldValue) return super.acceptsFieldValue(context, activity, projects, value)
        // A group value is accepted whenever at least one readable state prototype exists,
        // whatever the activity or projects passed in.
        return getReadPermittedProjectCustomFields(context).isNotEmpty()
    }

    override fun filter(fieldValue: IFieldValue<out Any>, context: IContext, me: Entity): Iterable<Entity>? {
        if (fieldValue is GroupStateFieldValue) {
            // Unresolved means resolved is null; the query runs over all issues, so the result is
            // not narrowed to any project here.
            return if (fieldValue.isUnresolved) {
                XdIssue.query(XdIssue::resolved eq null).entityIterable
            } else {
                XdIssue.query(XdIssue::resolved ne null).entityIterable
            }
        }
        return super.filter(fieldValue, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<out Any>, context: IContext, me: Entity): Boolean? {
        if (filterField !is GroupStateFieldValue) {
            return super.matchesIssue(issue, filterField, context, me)
        }
        // Uses the same rule as filter, so an issue matches the unresolved group exactly when
        // resolved is null and the resolved group otherwise.
        val isUnresolved = issue.toXd<XdIssue>().resolved == null
        return filterField.isUnresolved == isUnresolved
    }

    override fun getIdsForFieldValue(value: IFieldValue<out Any>, context: IContext): Iterable<String> {
        if (value !is GroupStateFieldValue) {
            return super.getIdsForFieldValue(value, context)
        }
        return getReadPermittedProjectCustomFields(context).map { it.toXd<XdCustomFieldPrototype>().id }
    }

    /**
     * Intersects the prototypes known to the context with those the user may read, removed ones
     * included under this access mode, then keeps only prototypes of this parser's field type.
     */
    private fun getReadPermittedProjectCustomFields(context: IContext): Iterable<Entity> {
        val allPrototypes = context.allCustomFieldPrototypes
        val userPrototypes = security.getPermittedProjectCustomFieldPrototypes(currentUser.get(), Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED)
        return CustomFieldPrototypeImpl.filterByType(allPrototypes.intersect(userPrototypes), customFieldType)
    }
}
