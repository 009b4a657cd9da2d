/*
 * Extends single-bundle parsing of a state field so queries can also name the resolved or
 * unresolved group of states. acceptsFieldValue admits group values, and they then reach filter
 * and matchesIssue. filter turns a group value into a database query over all issues, while
 * matchesIssue tests one loaded issue against it. The two paths must agree on how a missing state
 * is treated. Any other value goes unchanged to the bundle field logic.
 */
package jetbrains.charisma.customfields.complex.state.parser

import jetbrains.charisma.customfields.complex.common.parser.ParserSingleBundleField
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.UnaryNot
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class ParserSingleStateField(customFieldPrototype: XdCustomFieldPrototype)
    : ParserSingleBundleField(customFieldPrototype, singleStateFieldType) {

    override fun acceptsFieldValue(context: IContext,
                                   activity: IContext.Activity,
                                   projects: Collection<Entity>?,
                                   value: IFieldValue<*>): Boolean {
        // Group values are claimed ahead of the base check so the two methods below receive them;
        // every other value falls to the bundle rules.
        return value is GroupStateFieldValue || super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        return if (filterField is GroupStateFieldValue) {
            val isUnresolved = filterField.isUnresolved
            val customFieldPrototypeId = customFieldPrototype.toXd<XdCustomFieldPrototype>().id
            // issues whose state in this field is resolved; negated for the unresolved group
            val equal = PropertyEqual(XdState::isResolved.getDBName(XdState::class.entityType), true)
            val linksEqualDecorator = LinksEqualDecorator(customFieldPrototypeId, equal, XdState.entityType)
            // The unresolved group is the complement of the resolved query, so issues with no
            // state in this field land in it, which agrees with matchesIssue treating a missing
            // state as not resolved.
            XdIssue.query(if (isUnresolved) UnaryNot(linksEqualDecorator) else linksEqualDecorator).entityIterable
        } else {
            super.filter(filterField, context, me)
        }
    }

    override fun matchesIssue(issue: Entity,
                              filterField: IFieldValue<*>,
                              context: IContext, me: Entity): Boolean? {
        return if (filterField is GroupStateFieldValue) {
            val isUnresolved = filterField.isUnresolved

            val state = singleStateFieldType.getValue(issue, customFieldPrototype)?.toXd<XdState>()
            // An issue with no value in this field counts as unresolved.
            val isResolved = state?.isResolved ?: false

            // Example: an unresolved filter (true) against a resolved state (true) gives false,
            // while an unresolved filter against a missing state (false) gives true; this branch
            // never returns null.
            isUnresolved != isResolved

        } else {
            super.matchesIssue(issue, filterField, context, me)
        }
    }
}
