/*
 * Implements the multi-value group custom field type as a Spring component. An issue's values are
 * stored as links whose name is the prototype's id: reads follow those links, and writes are
 * handed to MultiValueTypeUtil. init must run after construction to set the type name, its display
 * key and the desktop and mobile editors. Validation accepts only null, empty or all-group
 * iterables, and the project field's canBeEmpty decides the empty cases. Filtering and value
 * selection query that same link name, and rendering wraps the single-group renderer in a
 * multi-value renderer.
 */
package jetbrains.charisma.customfields.complex.group

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.MultiValueTypeUtil
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.group.parser.ParserMultiGroupField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.charisma.plugins.MultyValueRenderer
import jetbrains.charisma.plugins.SortableValueRenderer
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("multiGroupFieldType")
class MultiGroupFieldType : GroupFieldType<Iterable<Entity>>() {
    @PostConstruct
    fun init() {
        name = "group[*]"
        namePresentation = "youtrack.customfieldtype.multiplegroup"
        setEditor("MultiGroupSelectorEditor")
        setEditorMobile("MultiGroupSelectorEditorMobile")
    }

    override fun createInstaller(): CustomFieldInstaller = object : CustomFieldKeyWordInstaller<ParserMultiGroupField>(this@MultiGroupFieldType) {
        override fun toField(entity: XdCustomFieldPrototype) = ParserMultiGroupField(entity)
    }

    override fun isMultiValue(): Boolean = true

    /**
     * The link name is the prototype's id, so every read, filter and select in this class depends
     * on that same key.
     */
    override fun getValue(issue: Entity, prototype: Entity): Iterable<Entity> = issue.getLinks(prototype.toXd<XdCustomFieldPrototype>().id)

    override fun getValues(issue: Entity, prototype: Entity): Iterable<Any> = getValue(issue, prototype)

    override fun setValue(issue: Entity, prototype: Entity, values: Iterable<Entity>?) = MultiValueTypeUtil.setValue(issue, prototype, values)

    /**
     * The value is cast to Entity, so passing anything else throws ClassCastException instead of
     * being ignored.
     */
    override fun addValue(issue: Entity, prototype: Entity, value: Any) = MultiValueTypeUtil.addValue(issue, prototype, value as Entity)

    override fun removeValue(issue: Entity, prototype: Entity, value: Any) = MultiValueTypeUtil.removeValue(issue, prototype, value as Entity)

    /**
     * Non-Entity elements are silently dropped rather than rejected, and a null collection stays
     * null when handed to setValue.
     */
    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>?) = setValue(issue, prototype, values?.filterIsInstance<Entity>())

    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        if (!super.canSetValue(issue, prototype, value)) {
            return false
        }

        // Returns false when the field is not attached to the issue's project, whatever the value.
        val projectCustomField = prototype.toXd<XdCustomFieldPrototype>().getProjectCustomField(issue.toXd<XdIssue>().project)
                ?: return false

        return when (value) {
            null -> projectCustomField.canBeEmpty
            is Iterable<*> -> if (value.firstOrNull() == null) {
                projectCustomField.canBeEmpty
            } else {
                // Every element must resolve to a user group. One null or one non-group entity
                // rejects the whole set.
                value.all { it != null && it.toXdEntity() is XdUserGroup }
            }
            else -> false
        }
    }

    /**
     * The casts bridge the renderer's generic types, because MultyValueRenderer is built over a
     * renderer of Any?.
     */
    override fun getValueRenderer(nullValueText: String): FieldValueRenderer<Iterable<Entity>> =
            MultyValueRenderer(getSingleValueRenderer(nullValueText) as SortableValueRenderer<Any?>) as FieldValueRenderer<Iterable<Entity>>

    override fun getSingleValueRenderer(nullValueText: String) = GroupFieldValueRenderer(nullValueText)

    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Iterable<Entity>?): Iterable<Entity> {
        val id = prototype.toXd<XdCustomFieldPrototype>().id
        val xdIssues = issues.asQuery(XdIssue)
        // A null value selects the issues that have no group linked under this field.
        if (value == null) {
            return xdIssues.query(LinkEqual(id, null)).entityIterable
        }
        // Starts from an empty query so the loop can union into it. An empty value therefore
        // matches no issues, and groups A and B match issues linked to A or to B.
        var filtered: XdQuery<XdIssue> = (null as Iterable<Entity>?).asQuery(XdIssue)
        for (t in value) {
            filtered = filtered.union(xdIssues.query(LinkEqual(id, t)))
        }
        return filtered.entityIterable
    }

    /**
     * Single-group overload, not an override. It matches the issues linked to this one group, or
     * the unlinked issues when value is null.
     */
    fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Entity?): Iterable<Entity> {
        return issues.asQuery(XdIssue).query(LinkEqual(prototype.toXd<XdCustomFieldPrototype>().id, value)).entityIterable
    }

    override fun getFieldWrapper(i: IssueContainer, field: Entity): CustomFieldWrapper<Entity, Iterable<Entity>> {
        return MultiGroupFieldWrapper(i, field, this)
    }

    override fun selectValues(issues: Iterable<Entity>, prototype: Entity): Iterable<Entity> {
        // Follows the field's links from every given issue and collects the distinct groups they
        // reach.
        return issues.asQuery(XdIssue).flatMapDistinct(prototype.toXd<XdCustomFieldPrototype>().id, XdIssue).entityIterable
    }
}
