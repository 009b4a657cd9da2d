/*
 * Permission checks on raw user entities. Each Entity overload resolves the entity's User
 * persistent class through DnqUtils, casts it to UserImpl and delegates, passing the entity itself
 * as the last argument. The Project and XdUser overloads first unwrap to entities. assertAccess
 * turns a false check into a ForbiddenException.
 */
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

fun Entity.hasPermission(permission: Permission): Boolean {
    // The cast throws if the resolved persistent class instance is not a UserImpl.
    return (DnqUtils.getPersistentClassInstance(this, "User") as UserImpl).hasPermission(permission, this)
}

fun Entity.hasPermissionInProject(permission: Permission, project: Project): Boolean {
    return hasPermissionInProject(permission, project.entity)
}

fun Entity.hasPermissionInProject(permission: Permission, project: Entity): Boolean {
    return (DnqUtils.getPersistentClassInstance(this, "User") as UserImpl).hasPermission(permission, project, this)
}

fun Entity.hasPermissionInAtLeasOneProject(permission: Permission, projects: Iterable<Entity>): Boolean {
    return (DnqUtils.getPersistentClassInstance(this, "User") as UserImpl).
            hasPermissionInAtLeastOneProject(permission, projects, this)
}

fun XdUser.hasPermissionInAtLeasOneProject(permission: Permission, projects: Iterable<XdProject>): Boolean {
    // Every XdProject is mapped to its entity into a list before delegating.
    return this.entity.hasPermissionInAtLeasOneProject(permission, projects.map { it.entity })
}

/**
 * Pass the result of a permission check here: false throws ForbiddenException, true returns
 * normally.
 */
fun assertAccess(value: Boolean) {
    if (!value) {
        throw ForbiddenException()
    }
}
