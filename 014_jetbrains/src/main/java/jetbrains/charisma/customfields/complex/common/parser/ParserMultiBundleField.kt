/*
 * Handles one multi-value bundle prototype for the query parser. An issue matches when its set of
 * values contains the filter's entity, or, for ranges, when any value falls inside the bounds.
 * Filter values are written back as a one-element list. selectValues gathers the distinct values
 * linked from a set of issues. Non-bundle filter values use the parent class's behavior.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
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
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.toXd

open class ParserMultiBundleField(customFieldPrototype: XdCustomFieldPrototype, override val customFieldType: BundleCustomFieldType<*>) : ParserBundleField(customFieldPrototype) {
    override fun isMultivalue(): Boolean {
        return true
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField !is BundleCustomFieldValue) {
            return super.matchesIssue(issue, filterField, context, me)
        }
        val typedValue = filterField.fieldValue.entity
        val curValues = customFieldType.getValues(issue, customFieldPrototype)
        // Membership test: an issue holding values X and Y matches a filter for Y.
        return curValues.contains(typedValue)
    }

    override fun setIssueValue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField !is BundleCustomFieldValue) {
            return super.setIssueValue(issue, filterField, context, me)
        }
        // The multi-value setter receives a list that holds only the filter's entity.
        customFieldType.setValues(issue, customFieldPrototype, listOf(filterField.fieldValue.entity))
        return true
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        // The bounds give a bundle, then the lowest and highest ordinals, both inclusive. A null
        // range gives null.
        val bounds = getRange(leftBound, rightBound) ?: return null
        val curValues = customFieldType.getValues(issue, customFieldPrototype)
        // With bounds (B, 2, 5), values of ordinal 1 and 4 in B match through the 4. A value from
        // another bundle, or one that is not an Entity, never matches.
        return curValues.any {
            (it as? Entity)?.toXd<XdField>()?.let { field ->
                field.bundle == bounds.first &&
                        field.ordinal >= bounds.second &&
                        field.ordinal <= bounds.third
            } ?: false
        }
    }

    /**
     * flatMapDistinct follows the many-valued link named by the prototype id, so each value
     * appears once.
     */
    override fun selectValues(issues: XdQuery<out XdIssue>): XdQuery<XdField> {
        return issues
                .flatMapDistinct(prototype.id, XdField)
    }

    override fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*> {
        // The non-null result is asserted, so a keyword that cannot be found throws.
        return BundleCustomFieldValue.findKeyWord(prefixTrees, it?.toXdEntity() as XdField, key)!!
    }
}
