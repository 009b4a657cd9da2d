/*
 * Persisted link between a project and a shared CustomField prototype, holding per-project
 * settings: whether the value may be empty, the text shown when empty, ordering, an optional
 * condition and plugin data. Reads are checked against the user's permitted fields. Updates follow
 * the project's rights and are refused while a job runs on the field. updateFrom copies incoming
 * settings onto the stored entity, and wrapProjectCustomField picks the concrete wrapper by the
 * prototype's field type.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.gaprest.db.helpers.ChildWrapper
import jetbrains.youtrack.gaprest.db.helpers.bidir_from_many
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import kotlin.reflect.KProperty
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class ProjectCustomField: XdDatabaseEntity(), Secured {
    /**
     * Stored under the association named by PROTOTYPE, the same link wrapProjectCustomField reads
     * to find the field type.
     */
    var field: CustomField? by bidir_from_many(CustomField::instances).by(PROTOTYPE).filter(noopSecurityFilter())
    var project: Project? by parent_many(Project::fields)
    var canBeEmpty: Boolean by boolean()
    /**
     * Persisted under the property name nullValueText.
     */
    var emptyFieldText: String? by string().by("nullValueText")
    var ordinal: Int by integer()
    // the raw child entity is wrapped into the matching condition type
    var condition: CustomFieldCondition? by nullableDelegate<_, CustomFieldCondition> {
        object : ChildWrapper<ProjectCustomField, CustomFieldCondition>(CustomFieldCondition::class.java, CustomFieldCondition::parent) {
            override fun getValue(thisRef: ProjectCustomField, property: KProperty<*>): CustomFieldCondition? {
                return getRawValue(property, thisRef)?.let { value -> customFieldConditionWrapper.wrap(value) }
            }
        }
    }
    open val plugins: ProjectCustomFieldPlugins by readOnlyDelegate(SingleValueResourceFactory()) { ProjectCustomFieldPlugins(this) }

    override val xdEntity: XdEntity get() = this.entity.toXd()

    /**
     * Either the prototype's own running-job flag or an unfinished job for this entity counts; a
     * missing prototype counts as no job.
     */
    open fun getHasRunningJob(): Boolean = field?.hasRunningJob ?: false || userActionJobContainer.hasNotFinishedJobForEntity(entity)

    override fun canAccess(): Boolean {
        // Either permission suffices: the field is among those the user may read, removed ones
        // included, or the user can update it.
        return security.getPermittedProjectCustomFields(loggedInUser, Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED).contains(this.entity) ||
               canUpdate()
    }

    /**
     * With no project attached, updates are allowed.
     */
    open override fun canUpdate() = project?.canUpdate() ?: true

    /**
     * Requires a project; checks UPDATE on the project entity for the given user.
     */
    fun canUpdate(user: User) = project!!.mpsClass.isAccessible(Operation.UPDATE, user.entity, project!!.entity)

    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
        // Runs after the inherited check, so a field with a running job stays read-only even for
        // users with update rights.
        if (getHasRunningJob()) {
            throw LocalizedForbiddenException("CustomField.update_is_forbidden_while_has_running_jobs")
        }
    }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        that as ProjectCustomField
        apply(that, ProjectCustomField::emptyFieldText)
        apply(that, ProjectCustomField::ordinal)
        apply(that, ProjectCustomField::canBeEmpty)
        // The condition changes only when the incoming data carries it. If there is no local
        // condition, the incoming one is saved. If the incoming one is null, the stored one is
        // deleted. Otherwise the stored one is updated in place.
        if (that.provides(ProjectCustomField::condition)) {
            if (condition == null) {
                condition = that.condition?.let{it.save()}
            } else {
                if (that.condition == null) {
                    condition?.xdEntity?.delete()
                } else condition!!.updateFrom(that.condition!!)
            }
        }
    }

    companion object {
        val PROTOTYPE: String = "prototype"
    }
}

/**
 * Reads the prototype through the PROTOTYPE link of the raw entity, maps it to a field type, and
 * lets that type's handler build the wrapper.
 */
fun DatabaseEntity.wrapProjectCustomField(entity: Entity): jetbrains.charisma.persistence.customfields.ProjectCustomField {
    val store = this.entity.store as TransientEntityStoreImpl
    val prototype = store.getCachedPersistentClassInstance(CustomFieldPrototypeImpl::class.java) as CustomFieldPrototypeImpl
    val fieldType = prototype.getType(AssociationSemantics.getToOne(entity, jetbrains.charisma.persistence.customfields.ProjectCustomField.PROTOTYPE))
    return bundleTypeAwareCollection.getTypeAware(fieldType).wrapProjectCustomField(entity)
}
