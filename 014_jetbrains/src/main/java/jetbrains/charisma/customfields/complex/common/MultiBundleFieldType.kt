/*
 * Stores a multi-valued bundle custom field as links on the issue, named by the prototype's id.
 * Reads come straight from those links, and writes go through MultiValueTypeUtil. Rendering wraps
 * the single-value bundle renderer for the whole collection. Validation looks up the issue
 * project's bundle field to check emptiness and membership. The query methods filter or collect
 * issues by the same link name.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.MultyValueRenderer
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

abstract class MultiBundleFieldType<T : Entity> : BundleCustomFieldType<Iterable<T>>() {
    override fun getFieldWrapper(i: IssueContainer, field: Entity) = MultiBundleFieldWrapper<T>(i, field, this)

    /**
     * The link name is the prototype's id, the same name that filterIssues and selectValues query,
     * so reads, filters and value selection all address one set of links.
     */
    override fun getValue(issue: Entity, prototype: Entity): Iterable<T> = issue.getLinks(prototype.toXd<XdCustomFieldPrototype>().id) as Iterable<T>

    override fun getValues(issue: Entity, prototype: Entity): Iterable<Any> = getValue(issue, prototype)

    override fun setValue(issue: Entity, prototype: Entity, values: Iterable<T>?) = MultiValueTypeUtil.setValue(issue, prototype, values)

    override fun addValue(issue: Entity, prototype: Entity, value: Any) = MultiValueTypeUtil.addValue(issue, prototype, value as Entity)
    override fun removeValue(issue: Entity, prototype: Entity, value: Any) = MultiValueTypeUtil.removeValue(issue, prototype, value as Entity)

    override fun getValueRenderer(nullValueText: String) = MultyValueRenderer(getSingleValueRenderer(nullValueText)) as FieldValueRenderer<Iterable<T>>
    override fun getSingleValueRenderer(nullValueText: String): BundleFieldValueRenderer<T> = BundleFieldValueRenderer(nullValueText)

    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        if (!super.canSetValue(issue, prototype, value)) return false

        // Returns false when the prototype has no project field for the issue's project, or that
        // field is not a bundle field, so no value passes, not even null.
        val field = (prototype.toXd<XdCustomFieldPrototype>().getProjectCustomField(issue.toXd<XdIssue>().project) as? XdBundleProjectCustomField) ?: return false
        if (value == null) return field.canBeEmpty
        if (value !is Iterable<*>) return false
        // An empty collection is treated like null and is allowed only when the field may be
        // empty.
        if (value.isEmpty()) return field.canBeEmpty

        // Passes only if every element belongs to the bundle, so a list that mixes bundle and
        // foreign values is rejected.
        return value.all { (it as? Entity)?.toXd<XdField>() in field.bundle.children }
    }

    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<*>) = setValue(issue, prototype, values as Iterable<T>)

    override fun isMultiValue() = true

    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Iterable<T>?): Iterable<Entity> {
        val id = prototype.toXd<XdCustomFieldPrototype>().id
        val issuesQuery = issues.asQuery(XdIssue)

        // Null or empty selects issues that have no link under this name, that is, issues where
        // the field is unset.
        if (value == null || value.isEmpty()) {
            return issuesQuery.query(LinkEqual(id, null)).entityIterable
        }

        // Starts from an empty query and unions one link match per value, so an issue holding any
        // of the values is included. For example, values {A, B} give the issues linked to A or to
        // B.
        var result: XdQuery<XdIssue> = emptyQuery(XdIssue)
        for (v in value) {
            result = result.union(issuesQuery.query(LinkEqual(id, v)))
        }
        return result.entityIterable
    }

    /**
     * Follows the link from every given issue and yields each linked value once, even if many
     * issues share it.
     */
    override fun selectValues(issues: Iterable<Entity>, prototype: Entity) = issues.asQuery(XdIssue)
            .flatMapDistinct(prototype.toXd<XdAbstractCustomFieldPrototype>().id, XdField)
            .entityIterable
}
