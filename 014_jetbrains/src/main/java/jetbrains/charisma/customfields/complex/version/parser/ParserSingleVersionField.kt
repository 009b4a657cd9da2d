/*
 * Parser for single-value version fields, mirroring the multi-value parser. It accepts group
 * keywords such as archived or released alongside the values the bundle field parser accepts. When
 * a value implements GroupVersionField, this class lets that keyword build the search query and
 * check each issue against this field's prototype. Any other value goes to the single-bundle
 * superclass, so its handling of ordinary versions stays unchanged.
 */
package jetbrains.charisma.customfields.complex.version.parser

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.ParserSingleBundleField
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

import kotlinx.dnq.toXd

class ParserSingleVersionField(customFieldPrototype: XdCustomFieldPrototype) :
        ParserSingleBundleField(customFieldPrototype, singleVersionFieldType) {

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return (value is GroupVersionField) || value is GroupArchivedFieldValue || super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (filterField is GroupVersionField) {
            // With one version per issue, the keyword's all and any rules agree: an issue with one
            // archived version matches archived.
            return filterField.filter(prototype).entityIterable
        }

        return super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is GroupVersionField) {
            // toXd wraps the raw entity as an issue for the keyword's check. This branch never
            // returns null, while the superclass result may.
            return filterField.matchesIssue(prototype, issue.toXd())
        }

        return super.matchesIssue(issue, filterField, context, me)
    }
}
