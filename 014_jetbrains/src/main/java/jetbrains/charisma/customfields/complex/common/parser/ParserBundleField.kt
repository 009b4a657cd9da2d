/*
 * Connects custom fields whose values belong to a bundle and carry an ordinal to the query parser.
 * It filters issues by a value, decides which projects accept a value, compares values, builds
 * ordinal-range queries, sorts by ordinal and lists the values used in a set of issues. The range
 * methods first turn each bound into a bundle and ordinal pair with getRangeEnd or getRange.
 * getRangeQuery then matches the issue's link named by the prototype id on that bundle and ordinal
 * span. Subclasses supply customFieldType and selectValues, and getUsedValues relies on
 * selectValues to fetch the values present.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl
import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.parser.baseCustomFieldValueComparator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.SortByLinkProperty
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.union
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

abstract class ParserBundleField(
        customFieldPrototype: XdCustomFieldPrototype
) : CategorizedCustomField(customFieldPrototype) {

    /**
     * Read from the field type and passed to BundleCustomFieldValue.findKeyWord in getUsedValues.
     */
    val key: String
        get() = customFieldType.key

    protected abstract override val customFieldType: BundleCustomFieldType<*>

    override fun getTreeKeys(): Iterable<String> =
        customFieldType.treeKeys

    override fun supportVisualFiltering(): Boolean = true


    /**
     * Only bundle values are handled here: the field type searches every issue for those whose
     * value for this prototype is the given entity. Any other kind of value goes to the
     * superclass.
     */
    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? =
            when {
                filterField is BundleCustomFieldValue ->
                    customFieldType.filterIssuesByValue(
                            XdIssue.all().entityIterable,
                            customFieldPrototype,
                            filterField.fieldValue.entity
                    )
                else -> super.filter(filterField, context, me)
            }


    override fun acceptsFieldValue(context: IContext,
                                   activity: IContext.Activity,
                                   projects: Collection<Entity>?,
                                   value: IFieldValue<*>): Boolean =
            if (value is BundleCustomFieldValue) {
                // for a few projects check each one directly
                if ((projects?.size ?: 0) in 1..4) {
                    // The !! cannot fail, because a size from 1 to 4 means projects is not null.
                    projects!!.any { value.isProjectUsingValue(it.toXd<XdProject>(), prototype) }
                } else {
                    // A null or empty collection, or one with five or more projects, is checked
                    // against the whole set of projects that use the value, through the overload.
                    acceptsFieldValue(projects, value.getProjectsUsingValue(prototype))
                }

            } else {
                super.acceptsFieldValue(context, activity, projects, value)
            }

    override fun getFieldValuesComparator(): Comparator<IFieldValue<*>?> =
        Comparator { value1, value2 ->
            when {
                // Two bundle values are ordered by FieldBundleImpl.CMP on their entities; a mixed
                // pair or non-bundle values fall back to the base comparator.
                value1 is BundleCustomFieldValue && value2 is BundleCustomFieldValue ->
                    FieldBundleImpl.CMP.compare(value1.fieldValue.entity, value2.fieldValue.entity)
                else -> baseCustomFieldValueComparator.compare(value1, value2)
            }
        }

    open override fun getIssueRange(leftBound: IFieldValue<*>,
                           rightBound: IFieldValue<*>,
                           context: IContext,
                           me: Entity): Iterable<Entity>? {
        // getRange yields null unless both bounds are bundle values of the same bundle, and the
        // method then returns null with no query.
        val (bundle, ordinalLow, ordinalHigh) = getRange(leftBound, rightBound) ?: return null
        return getRangeQuery(bundle, ordinalLow, ordinalHigh).entityIterable
    }

    /**
     * Keeps the lowest start and highest end ordinal per bundle, then unions one range per bundle
     * present on both sides. Example: left bounds A2 and A5 with right bounds A7 and B3 give
     * startSet {A=2} and endSet {A=7, B=3}; B has no start, so only A 2..7 is queried.
     */
    open override fun getIssueRange(leftBound: List<IFieldValue<*>>,
                           rightBound: List<IFieldValue<*>>,
                           context: IContext,
                           me: Entity,
                           assertMaxValues: _FunctionTypes._void_P1_E0<in Int>): Iterable<Entity>? {
        val startSet = hashMapOf<XdBundle<*>, Int>()
        // These flags are set by an open bound on either side, such as a range with no lower or
        // upper limit.
        var startEmpty = false
        var endEmpty = false

        leftBound.forEach {
            if (it is OpenRangeFieldValue) {
                startEmpty = true
            }
            getRangeEnd(it)?.let { rangeEnd ->
                val (bundle, ordinal) = rangeEnd
                if (startSet[bundle] == null || ordinal < startSet[bundle]!!) {
                    startSet[bundle] = ordinal
                }
            }
        }

        val endSet = hashMapOf<XdBundle<*>, Int>()
        rightBound.forEach {
            if (it is OpenRangeFieldValue) {
                endEmpty = true
            }
            getRangeEnd(it)?.let { rangeEnd ->
                val (bundle, ordinal) = rangeEnd
                if (endSet[bundle] == null || ordinal > endSet[bundle]!!) {
                    endSet[bundle] = ordinal
                }
            }
        }

        // With both sides open, the query matches every ordinal and has no bundle condition.
        if (endEmpty && startEmpty) {
            return getRangeQuery(null, null, null).entityIterable
        }

        // An open end gives each bundle that has a start an end of MAX_VALUE; an open start gives
        // each bundle that has an end a start of MIN_VALUE.
        if (endEmpty) {
            addOpenBounds(startSet, endSet, Integer.MAX_VALUE)
        } else if (startEmpty) {
            addOpenBounds(endSet, startSet, Integer.MIN_VALUE)
        }

        // This happens when no bound on a side resolved to a bundle value, for example when every
        // bound was of another value type.
        if (endSet.size == 0 || startSet.size == 0) {
            return null
        }

        var assertionsCount = 0
        return startSet.entries.fold(emptyQuery(XdIssue)) { acc, (bundle, ordinal) ->
            val endOrdinal = endSet[bundle]

            if (endOrdinal == null) {
                acc
            } else {
                // Called with the running count of ranges, 1 for the first, before each range is
                // added to the union.
                assertMaxValues.invoke(++assertionsCount)
                val res = acc.union(getRangeQuery(bundle, ordinal, endOrdinal))
                res
            }
        }.entityIterable
    }

    /**
     * Only bundles missing from target get the value, so bounds given explicitly are never
     * overwritten.
     */
    private fun addOpenBounds(source: HashMap<XdBundle<*>, Int>, target: HashMap<XdBundle<*>, Int>, value: Int) {
        source.keys.forEach {
            if (target[it] == null) {
                target[it] = value
            }
        }
    }

    /**
     * A null low or high becomes MIN_VALUE or MAX_VALUE, so getRangeQuery(null, null, null)
     * matches any ordinal.
     */
    private fun getRangeQuery(bundle: XdBundle<*>?, ordinalLow: Int?, ordinalHigh: Int?): XdQuery<XdIssue> {
        val entityId = prototype.id
        val rangeFrom = ordinalLow ?: Integer.MIN_VALUE
        val rangeTo = ordinalHigh ?: Integer.MAX_VALUE
        if (bundle != null) {
            // Both conditions apply to the same link, named by the prototype id, so bundle and
            // ordinal must hold on one value. If this query is null, the code falls through to the
            // ordinal-only query.
            XdIssue.query(
                    LinksEqualDecorator(entityId, XdField::bundle eq bundle, XdField.entityType) and
                            LinksEqualDecorator(entityId, (rangeFrom..rangeTo).contains(XdField::ordinal), XdField.entityType)
            )?.apply {
                return this
            }
        }
        // without a bundle only the ordinal range is matched
        return XdIssue.query(LinksEqualDecorator(entityId, (rangeFrom..rangeTo).contains(XdField::ordinal), XdField.entityType))
    }

    /**
     * Returns null for bounds that are not bundle values, and for bundle values with no bundle.
     */
    private fun getRangeEnd(rangeBound: IFieldValue<*>): Pair<XdBundle<*>, Int>? {
        if (rangeBound !is BundleCustomFieldValue) {
            return null
        }

        val field = rangeBound.fieldValue

        val bundle = field.bundle ?: return null
        return Pair<XdBundle<*>, Int>(bundle, field.ordinal)
    }

    /**
     * A null direction sorts ascending. Issues are ordered by the ordinal of the value reached
     * through the link named by the prototype id.
     */
    open override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        val asc = ascDirection ?: true
        val productPropertyId = prototype.id
        val query = issues.asQuery(XdIssue)
        val valueType = customFieldType.valueType
        return query.query(
                SortByLinkProperty(null, valueType, XdField::ordinal.getDBName(XdField::class.entityType), productPropertyId, asc)
        ).entityIterable
    }

    protected abstract fun selectValues(issues: XdQuery<out XdIssue>): XdQuery<XdField>

    /**
     * The ordinals are swapped when needed, so a left ordinal of 5 and a right ordinal of 2 give
     * (bundle, 2, 5).
     */
    protected fun getRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>): Triple<XdBundle<*>, Int, Int>? {
        if (leftBound is BundleCustomFieldValue && rightBound is BundleCustomFieldValue) {
            leftBound.fieldValue.apply {
                val bundle = bundle ?: return null
                if (bundle == rightBound.fieldValue.bundle) {
                    var ordinalLow = this.ordinal
                    var ordinalHigh = rightBound.fieldValue.ordinal
                    if (ordinalHigh < ordinalLow) {
                        val tmp = ordinalLow
                        ordinalLow = ordinalHigh
                        ordinalHigh = tmp
                    }
                    return Triple(bundle, ordinalLow, ordinalHigh)
                }
            }
        }
        return null
    }

    open override fun getUsedValues(issues: Iterable<Entity>, singleProject: Entity?, meUser: Entity, useMeValue: Boolean): Iterable<IFieldValue<*>>? {
        // Passing null as the value selects the issues that have no value for this field.
        val allIssuesWithoutValues = customFieldType.filterIssuesByValue(issues, customFieldPrototype, null)
                .asQuery(XdIssue)
        val projectsWithoutValue = allIssuesWithoutValues.mapDistinct(XdIssue::project)
        val me = meUser.toXd<XdUser>()
        // This keeps only the project fields of this prototype in projects that have issues
        // without a value. Each one the user may read yields an empty-value keyword.
        val noValue = prototype.instances.intersect(
                projectsWithoutValue.flatMapDistinct(XdProject::fields)
        ).asIterable().mapNotNull {
            it as XdProjectCustomField
            if (!it.isAccessible(Operation.READ, me)) {
                null
            } else {
                EmptyCustomFieldValue.findKeyWord(prefixTrees, it)
            }
        }

        // Only issues that have a value are left to collect bundle values from.
        val issuesWithValue = issues.asQuery(XdIssue).exclude(allIssuesWithoutValues)
        // The sort key differs depending on whether a single project is in scope: the bundle order
        // within one project, the name across projects.
        val allBundleValues = selectValues(issuesWithValue).sortedBy(if (singleProject != null) XdField::ordinal else XdField::name)
        // Values with no keyword in the prefix trees are dropped.
        val values = allBundleValues.asIterable().mapNotNull { BundleCustomFieldValue.findKeyWord(prefixTrees, it, key) }
        // The empty-value keywords come before the bundle values in the result.
        return noValue + values
    }
}
