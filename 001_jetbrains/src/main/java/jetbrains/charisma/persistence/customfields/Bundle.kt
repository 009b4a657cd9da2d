/*
 * Abstract persistent base for a named bundle of values. Subclasses supply two queries: the
 * defaults entities that use the bundle and the project fields that use it. The class wraps each
 * result into a resource object. On update, a new bundle that gets no name is given a random UUID.
 * Read access is granted by admin-read or project-update permission, or when any project field
 * using the bundle is accessible.
 */
package jetbrains.charisma.persistence.customfields

import java.util.UUID

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable

abstract class Bundle<Value> : XdDatabaseEntity(), Secured {
    var name by string()

    /**
     * Maps each entity from projectFieldUsages through wrapProjectCustomField.
     */
    open val usagesInProjectFields by readOnlyDelegate { projectFieldUsages.asIterable().map { this.wrapProjectCustomField(it.entity) } }

    open val defaultsUsages: List<CustomFieldDefaults> by readOnlyDelegate {
        fieldDefaultUsages.asIterable().map {
            // Each defaults entity must link to its owning custom field through
            // DEFAULTS_PARENT_LINK, and the !! throws NullPointerException when that link is
            // missing.
            val link = it.entity.getLink(DEFAULTS_PARENT_LINK)!!
            val parent = XodusDatabase.wrap(CustomField::class.java, link) as CustomField
            // The parent field's type selects the type-aware wrapper, so defaults from fields of
            // different types are each wrapped by their own type.
            bundleTypeAwareCollection.getTypeAware(parent.customFieldType).wrapDefaults(it.entity)
        }
    }

    protected abstract val fieldDefaultUsages: XdQuery<XdEntity>

    protected abstract val projectFieldUsages: XdQuery<XdEntity>

    open fun isUpdateable(): Boolean = canUpdate()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // new bundles without an explicit name get a random unique one
        if (entity.isNew && !(that.provides(Bundle<*>::name))) {
            name = UUID.randomUUID().toString()
        }
        apply(that, Bundle<*>::name)
    }

    /**
     * The checks short-circuit in this order, so the walk over usagesInProjectFields, which wraps
     * every project usage, runs only when both permission tests fail.
     */
    override fun canAccess(): Boolean =
        loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
                || loggedInUser.hasPermission(Permission.UPDATE_PROJECT)
                || usagesInProjectFields.any { it.canAccess() }

}
