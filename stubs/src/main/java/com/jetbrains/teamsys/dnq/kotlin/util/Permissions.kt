// Stand-in for the Xodus-DNQ Kotlin utilities (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.kotlin.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity

/**
 * Whether the current user may do at least one of the named operations ("Read", "Update",
 * "ViewWatchers", ...) on the entity (an entity, an XdEntity or a wrapper with an entity).
 * The persistent class registered for the entity's type decides, through its
 * isAccessible(operation, entity) whose operation is an enum constant of the same name.
 */
fun hasAnyPermissions(target: Any, vararg operations: String): Boolean {
    val entity = toEntity(target)
    val persistentClass: Any = DnqUtils.getPersistentClassInstance(entity, entity.type)
    val check = persistentClass.javaClass.methods.firstOrNull {
        it.name == "isAccessible" && it.parameterTypes.size == 2 &&
            it.parameterTypes[0].isEnum && it.parameterTypes[1] == Entity::class.java
    } ?: throw IllegalArgumentException("Entity type ${entity.type} has no operation security")
    val constants = check.parameterTypes[0].enumConstants.map { it as Enum<*> }
    return operations.any { name ->
        val constant = constants.firstOrNull { it.name == operationConstantName(name) }
            ?: throw IllegalArgumentException("Unknown operation $name")
        check.invoke(persistentClass, constant, entity) as Boolean
    }
}

/** "Read" -> "READ", "ViewWatchers" -> "VIEW_WATCHERS", "view watchers" -> "VIEW_WATCHERS". */
private fun operationConstantName(name: String): String {
    return name.trim()
        .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
        .replace(Regex("[\\s-]+"), "_")
        .uppercase()
}

private fun toEntity(target: Any): Entity = when (target) {
    is Entity -> target
    is XdEntity -> target.entity
    else -> target.javaClass.getMethod("getEntity").invoke(target) as? Entity
        ?: throw IllegalArgumentException("$target wraps no entity")
}
