// Stand-in for the Xodus-DNQ Kotlin language helpers (jetbrains.xodus.lang), written from the project's callers.
@file:JvmName("EntityPropertiesKt")

package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

/**
 * The stored value of the entity's property, null when the entity has none: entity["name"].
 */
operator fun Entity.get(propertyName: String): Comparable<*>? = getProperty(propertyName)
