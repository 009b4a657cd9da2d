/*
 * Stores a multi-user custom field as a set of links on the issue entity, with the field
 * prototype's id as the link name. Reads return that link set. Writes go through
 * MultiValueTypeUtil. Validation accepts only users from the project field's bundle. Issue
 * filtering unions one link query per requested user over the given issues, and value selection
 * collects the distinct users linked across them. Spring runs init after building the bean, so the
 * name and editors are set before the type is used.
 */
package jetbrains.charisma.customfields.complex.user

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.MultiValueTypeUtil
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.charisma.plugins.MultyValueRenderer
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

import org.springframework.stereotype.Component

@Component("multiUserFieldType")
class MultiUserFieldType : XdUserFieldType<Iterable<Entity>>() {
    @PostConstruct
    fun init() {
        name = "user[*]"
        namePresentation = "youtrack.customfieldtype.multipleuser"
        editor = "MultiUserSelectorEditor"
        editorMobile = "MultiUserSelectorEditorMobile"
    }

    override fun createInstaller(): CustomFieldInstaller {
        return createInstaller(true)
    }

    override fun getValue(issue: Entity, prototype: Entity): Iterable<Entity> {
        // The link name is the prototype id, so each field prototype keeps its own link set on the
        // issue.
        return issue.getLinks((prototype.toXd() as XdCustomFieldPrototype).id) as Iterable<Entity>
    }

    override fun getValues(issue: Entity, prototype: Entity): Iterable<Any> {
        return getValue(issue, prototype)
    }

    override fun setValue(issue: Entity, prototype: Entity, values: Iterable<Entity>?) {
        MultiValueTypeUtil.setValue(issue, prototype, values)
    }

    override fun addValue(issue: Entity, prototype: Entity, value: Any?) {
        MultiValueTypeUtil.addValue(issue, prototype, value as Entity)
    }

    override fun removeValue(issue: Entity, prototype: Entity, value: Any?) {
        MultiValueTypeUtil.removeValue(issue, prototype, value as Entity)
    }

    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        if (!super.canSetValue(issue, prototype, value)) {
            return false
        }
        // If the issue's project has no field for this prototype, the nullable cast gives null and
        // any value is rejected.
        val field = (prototype.toXd() as XdCustomFieldPrototype).getProjectCustomField((issue.toXd() as XdIssue).project) as XdUserProjectCustomField?
                ?: return false

        when (value) {
            // A null value is allowed only when the project field may be empty.
            null -> return field.canBeEmpty
            is Iterable<*> -> {
                val allUsers = field.bundle.allUsers
                // every value must be a user from the field's bundle
                val users = value.map {
                    // The return inside the map lambda exits canSetValue itself. The first element
                    // that is not a user, or not in the bundle, rejects the whole value.
                    val user = (it?.toXdEntity() as? XdUser) ?: return false
                    if (!allUsers.contains(user)) {
                        return false
                    }
                    user
                }
                // An empty collection gets the same treatment as null, so it depends on
                // canBeEmpty.
                return if (users.isEmpty()) field.canBeEmpty else true
            }
            else -> return false
        }
    }

    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<*>?) {
        // Elements that are not entities are dropped without an error: [userA, "x"] becomes
        // [userA]. A null stays null and is passed on to setValue.
        val filteredValues = values?.filterIsInstance<Entity>()
        setValue(issue, prototype, filteredValues)
    }

    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Iterable<Entity>?): Iterable<Entity> {
        val fieldId = (prototype.toXd()  as XdCustomFieldPrototype).id
        val xdIssues = issues.asQuery(XdIssue)
        // A null value selects the given issues whose link for this field equals null.
        if (value == null) {
            return xdIssues.query(LinkEqual(fieldId, null)).entityIterable
        }
        // The fold seed is the query made from a null iterable, and each user adds a union. For
        // users A and B, the result is the issues linked to A plus those linked to B, so matching
        // any one user is enough.
        return value.fold<Entity, XdQuery<XdIssue>>((null as Iterable<Entity>?).asQuery(XdIssue)) { result: XdQuery<XdIssue>, user: Entity ->
            result.union(xdIssues.query(LinkEqual(fieldId, user)))
        }.entityIterable
    }

    override fun getFieldWrapper(i: IssueContainer, field: Entity): CustomFieldWrapper<Entity, Iterable<Entity>> {
        return MultiUserFieldWrapper(i, field, this)
    }

    override fun selectValues(issues: Iterable<Entity>, prototype: Entity): Iterable<Entity> {
        // Collects the users linked through this field from all the given issues, with each user
        // appearing only once.
        return issues
                .asQuery(XdIssue)
                .flatMapDistinct((prototype.toXd() as XdCustomFieldPrototype).id, XdUser)
                .entityIterable
    }

    override fun isMultiValue(): Boolean =
        true

    override fun getSingleValueRenderer(nullValueText: String) = UserFieldValueRenderer(nullValueText)

    /**
     * Wraps the single-user renderer in MultyValueRenderer, which takes the iterable of users this
     * type returns.
     */
    override fun getValueRenderer(nullValueText: String): FieldValueRenderer<Iterable<Entity>> =
            MultyValueRenderer(getSingleValueRenderer(nullValueText)) as FieldValueRenderer<Iterable<Entity>>
}
