/*
 * Persists a named security role and its permission set: name and description are stored as
 * properties, while every permission read or change is passed to mpsType along with this role's
 * entity.
 */
package jetbrains.youtrack.persistent.security

import jetbrains.charisma.persistence.security.RoleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdRequiredStringProp

class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<RoleImpl, XdRole>()

    /**
     * Names must be unique across all roles.
     */
    var name by xdRequiredStringProp(unique = true)
    var description by xdBlobStringProp()

    val permissions: Iterable<Permission>
        get() = mpsType.getPermissions(entity)

    fun hasPermission(permission: Permission) = mpsType.hasPermission(permission, entity)

    fun addPermission(permission: Permission) = mpsType.addPermission(permission, entity)

    fun removePermission(permission: Permission) = mpsType.removePermission(permission, entity)
}
