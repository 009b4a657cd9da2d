/*
 * Handles one single-value bundle prototype for the query parser. An issue matches when its value
 * equals the filter's entity, or when that value lies within a bundle's ordinal range. A filter
 * value can also be written into the issue. selectValues collects the distinct values of a set of
 * issues, and open ranges are accepted. Non-bundle filter values fall back to the parent class.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.toXd

open class ParserSingleBundleField(customFieldPrototype: XdCustomFieldPrototype,
                              override val customFieldType: SingleBundleFieldType<Entity>)
    : ParserBundleField(customFieldPrototype) {
    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField !is BundleCustomFieldValue) return super.matchesIssue(issue, filterField, context, me)

        // Plain equality, so an issue without a value never equals a filter entity.
        return (customFieldType.getValue(issue, customFieldPrototype) == filterField.fieldValue.entity)
    }

    override fun setIssueValue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField !is BundleCustomFieldValue) return super.setIssueValue(issue, filterField, context, me)
        // The filter's entity is written as the issue's single value.
        customFieldType.setValue(issue, customFieldPrototype, filterField.fieldValue.entity)
        return true
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        // The bounds are a bundle, then the lowest and highest ordinals, both inclusive.
        val bounds = getRange(leftBound, rightBound) ?: return null
        val value = customFieldType.getValue(issue, customFieldPrototype)?.toXd<XdField>()
        // With bounds (B, 2, 5), a value in B with ordinal 3 gives true and ordinal 6 gives false.
        // An issue with no value gives null instead of false.
        return value?.let {
            it.bundle == bounds.first &&
            it.ordinal >= bounds.second &&
            it.ordinal <= bounds.third
        }
    }

    override fun selectValues(issues: XdQuery<out XdIssue>): XdQuery<XdField> {
        // mapDistinct follows the single link named by the prototype id.
        return issues
                .mapDistinct(prototype.id, XdField)
    }

    override fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*> {
        // The non-null result is asserted, so a keyword that cannot be found throws.
        return BundleCustomFieldValue.findKeyWord(prefixTrees, it?.toXdEntity() as XdField, key)!!
    }

    /**
     * The range checks compare inclusive ordinal bounds.
     */
    override fun acceptsOpenRange(): Boolean {
        return true
    }
}
