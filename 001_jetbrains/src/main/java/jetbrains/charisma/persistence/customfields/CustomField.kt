/*
 * Exposes a stored custom field prototype entity as a resource. Plain properties map onto stored
 * entity properties, while the type, privacy, edit-access and type-aware defaults are read through
 * mpsClass, the prototype class cached by the entity store. updateFrom copies an incoming resource
 * onto this one, but first rejects an auto-attach change unless the user has ADMIN_UPDATE_APP.
 * Reads are allowed by admin-read or project-update permission, or through any accessible project
 * instance. Updates are refused while a job on this entity is unfinished.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntitiesBidirectional
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.bidir_collection
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

open class CustomField : MpsDatabaseEntity(), Secured {

    /**
     * The cast assumes the entity's store is a TransientEntityStoreImpl.
     */
    override val mpsClass: CustomFieldPrototypeImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(CustomFieldPrototypeImpl::class.java) as CustomFieldPrototypeImpl

    var name by string()

    /**
     * Reads wrap the type resolved by mpsClass. Writes set only the stored "typeName" property to
     * value.id.
     */
    var fieldType: FieldType by delegate {
        object : PropertyDelegate<CustomField, FieldType>(PropertyMetaData()) {
            override fun getValue(thisRef: CustomField, property: KProperty<*>): FieldType {
                return FieldType(thisRef.customFieldType)
            }

            override fun setValue(thisRef: CustomField, property: KProperty<*>, value: FieldType) {
                PrimitiveAssociationSemantics.set(thisRef.entity, "typeName", value.id)
            }
        }
    }

    /**
     * Stored under the entity property "defaultVisibility".
     */
    var isDisplayedInIssueList by boolean().by("defaultVisibility")

    var isAutoAttached by boolean().by("autoAttached")

    // stored inverted, as the private flag of the field
    var isPublic: Boolean by delegate {
        object : PropertyDelegate<CustomField, Boolean>(PropertyMetaData()) {
            override fun getValue(thisRef: CustomField, property: KProperty<*>): Boolean {
                return !thisRef.mpsClass.isPrivate(thisRef.entity)
            }

            override fun setValue(thisRef: CustomField, property: KProperty<*>, value: Boolean) {
                // For example, setting isPublic to true calls setPrivate(false).
                thisRef.mpsClass.setPrivate(!value, thisRef.entity)
            }
        }
    }

    var ordinal by integer()

    var localizedName by string()

    var aliases by string()

    /**
     * Chooses the defaults wrapper from the current customFieldType and wraps the linked
     * "defaults" entity. It fails if that link is absent, because defaults uses !!.
     */
    open val fieldDefaults: CustomFieldDefaults by editableDelegate {
        bundleTypeAwareCollection.getTypeAware(customFieldType).wrapDefaults(defaults)
    }

    /**
     * Targets on the opposite side of the bidirectional link are wrapped through
     * wrapProjectCustomField, not by constructing ProjectCustomField directly.
     */
    var instances: Collection<ProjectCustomField> by bidir_collection(ProjectCustomField::class, ProjectCustomField.PROTOTYPE) { source: CustomField, name: String, oppositeName: String, type: KClass<out ProjectCustomField> ->
        object : LinkDatabaseEntitiesBidirectional<CustomField, ProjectCustomField>(source, name, oppositeName, type) {
            override fun wrapTarget(type: KClass<out ProjectCustomField>, entity: Entity): ProjectCustomField {
                return this@CustomField.wrapProjectCustomField(entity)
            }
        }
    }

    /**
     * Asks the usages provider again on each read and exposes the result as an iterable resource.
     */
    open val usages: Iterable<CustomFieldUsage> by readOnlyDelegate {
        customFieldUsagesProvider.getCustomFieldUsages(this)
    }.resource(IterableValueResourceFactory())

    /**
     * Checked by assertUpdateAccess to block updates while a job on this entity is unfinished.
     */
    open val hasRunningJob: Boolean
        get() = userActionJobContainer.hasNotFinishedJobForEntity(entity)

    open val isUpdateable: Boolean
        get() = canUpdate()

    val customFieldType: CustomFieldType<*, *>
        @JsonIgnore
        get() = mpsClass.getType(entity)

    val defaults: Entity
        /**
         * Throws if the entity has no "defaults" link.
         */
        @JsonIgnore
        get() = AssociationSemantics.getToOne(entity, "defaults")!!

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // The check runs before any property is copied, so a rejected request changes nothing. It
        // rejects only an actual change in value, not merely the presence of the property.
        if (that.provides(CustomField::isAutoAttached)) {
            if ((that as CustomField).isAutoAttached != isAutoAttached && !loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)) {
                throw LocalizedBadRequestException("CustomField.you_cant_change_isautoattached_for_this_field")
            }
        }
        (listOf<KMutableProperty1<CustomField, *>>(CustomField::isDisplayedInIssueList,
                                                   CustomField::isAutoAttached,
                                                   CustomField::isPublic,
                                                   CustomField::ordinal,
                                                   CustomField::name,
                                                   CustomField::localizedName,
                                                   CustomField::aliases) as List<KMutableProperty1<CustomField, Any>>).forEach {
            // Each listed property is handed to apply with the incoming resource. fieldType,
            // instances and the read-only values are not in this list.
            apply(that, it)
        }

        // The existing defaults object is updated in place rather than replaced.
        if (that.provides(CustomField::fieldDefaults)) {
            fieldDefaults.updateFrom((that as CustomField).fieldDefaults)
        }
    }

    val allProjectFields: Collection<ProjectCustomField>
        /**
         * Reads the "instances" links straight from the entity and wraps them the same way as
         * instances.
         */
        @JsonIgnore
        get() = entity.getLinks("instances").map { this.wrapProjectCustomField(it) }

    override fun canAccess(): Boolean {
        // Both permission checks come first, so canAccess is called on each instance only when
        // neither permission is held.
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP) || loggedInUser.hasPermission(Permission.UPDATE_PROJECT) || instances.any { it.canAccess() }
    }

    open override fun canUpdate(): Boolean {
        // Edit access is decided by the prototype class. isUpdateable exposes this value.
        return mpsClass.isEditAccessible(entity)
    }

    val associationId: String
        /**
         * The cast fails if the entity has no "id" property.
         */
        @JsonIgnore
        get() = entity.getProperty("id") as String

    override fun assertUpdateAccess() {
        // The inherited check runs first, so its failure is reported before the running-job check.
        super.assertUpdateAccess()
        if (hasRunningJob) {
            throw LocalizedForbiddenException("CustomField.update_is_forbidden_while_has_running_jobs")
        }
    }
}
