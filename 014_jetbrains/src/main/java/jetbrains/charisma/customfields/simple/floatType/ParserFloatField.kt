/*
 * Adapts a float custom field to the query parser. It turns stored floats into FloatFieldValue
 * keywords and answers equality, range and sort queries, using floatFieldType to read values and
 * filter issues. Equality filtering and matching hand non-float values to the base class. The
 * range methods share getRange and return null when either bound is neither a float nor an open
 * range.
 */
package jetbrains.charisma.customfields.simple.floatType

import java.util.Comparator

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.persistence.getFieldPropertyName
import jetbrains.charisma.customfields.simple.common.persistence.SimpleIssueFieldValueComparator
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByProperty
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue

import kotlin.Pair

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query

class ParserFloatField(prototype: XdCustomFieldPrototype) : CategorizedCustomField(prototype) {
    override fun getTreeKeys(): Iterable<String> {
        return FloatFieldType.FLOAT_TREES
    }

    override val customFieldType: CustomFieldType<*, *> get() {
        return floatFieldType
    }

    /**
     * Builds a keyword from a stored value. A null value becomes 0 shown as "0" through the
     * FloatFieldValue defaults, with an empty description.
     */
    override fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*> {
        val value = it as Float?
        return FloatFieldValue(value, value?.toString(), "")
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity,
                                   projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return value is FloatFieldValue || super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (filterField is FloatFieldValue) {
            // Searches every issue for the stored float equal to the keyword's value.
            return floatFieldType.filterIssues(XdIssue.all().entityIterable, customFieldPrototype, filterField.fieldValue)
        }
        return super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is FloatFieldValue) {
            // Compared with ==, so an issue matches only when its stored Float equals the
            // keyword's Float exactly.
            return filterField.fieldValue == floatFieldType.getValue(issue, customFieldPrototype)
        }
        return super.matchesIssue(issue, filterField, context, me)
    }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        val range = getRange(leftBound, rightBound)
        return if (range != null) {
            // Passes the ordered bounds to floatFieldType to select issues across all issues.
            floatFieldType.rangeFilterIssues(XdIssue.all().entityIterable, customFieldPrototype, range.first,
                    range.second)
        } else {
            // Unsupported bounds yield null; this method does not fall back to the base class.
            null
        }
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        val range = getRange(leftBound, rightBound)
        if (range != null) {
            val value = floatFieldType.getValue(issue, customFieldPrototype)
            // An issue with no stored value gives null rather than false. Both ends are inclusive:
            // bounds 1 and 2 match stored values 1.0 and 2.0.
            if (value != null) {
                return range.first.toFloat() <= value && value <= range.second.toFloat()
            }
        }
        return null
    }

    // Open bounds become the widest float values; bounds are swapped if given in reverse order
    private fun getRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>): kotlin.Pair<Float, Float>? {
        if (((leftBound is FloatFieldValue) || (leftBound is OpenRangeFieldValue)) &&
                ((rightBound is FloatFieldValue) || (rightBound is OpenRangeFieldValue))) {
            // An open bound, or a FloatFieldValue whose value is null, becomes -Float.MAX_VALUE on
            // the left and Float.MAX_VALUE on the right. The negated maximum is used because
            // Float.MIN_VALUE is the smallest positive float, not the most negative one.
            var left: Float = (leftBound as? FloatFieldValue)?.fieldValue as Float? ?: -Float.MAX_VALUE
            var right: Float = (rightBound as? FloatFieldValue)?.fieldValue as Float? ?: Float.MAX_VALUE
            // Example: bounds 5 and 2 give the pair (2.0, 5.0), and an open left bound with a
            // right bound of 3 gives (-Float.MAX_VALUE, 3.0).
            if (left > right) {
                val buff = right
                right = left
                left = buff
            }
            return Pair(left, right)
        }
        return null
    }

    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        // A null direction sorts ascending. The sorting itself is done by the entity store on the
        // field's property name.
        val direction = ascDirection ?: true
        return issues.asQuery(XdIssue).query(SortByProperty(null, customFieldPrototype
                .getFieldPropertyName(), direction)).entityIterable
    }

    @Suppress("UNCHECKED_CAST")
    override fun getFieldValuesComparator(): Comparator<IFieldValue<*>?> {
        // The shared comparator is cast to the nullable element type the interface requires, and
        // the warning for this unchecked cast is suppressed.
        return SimpleIssueFieldValueComparator as Comparator<IFieldValue<*>?>
    }

    /**
     * Declares that open-range bounds are accepted; getRange maps them to the float limits.
     */
    override fun acceptsOpenRange(): Boolean {
        return true
    }
}
