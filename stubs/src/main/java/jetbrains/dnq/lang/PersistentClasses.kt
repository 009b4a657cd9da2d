// Stand-in for the Xodus-DNQ Kotlin language helpers (jetbrains.dnq.lang, not served by any reachable registry), written from the project's callers.
@file:JvmName("PersistentClasses")

package jetbrains.dnq.lang

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * The persistent class registered for the type of the entity (or for its nearest super type that
 * has one).
 */
fun Entity.asPersistentClass(): BasePersistentClassImpl =
        DnqUtils.getPersistentClassInstance<BasePersistentClassImpl>(this, type)

/**
 * The persistent class of the entity's type, as the expected class.
 */
@JvmName("asPersistentClassOf")
inline fun <reified T : BasePersistentClassImpl> Entity.asPersistentClass(): T =
        DnqUtils.getPersistentClassInstance<BasePersistentClassImpl>(this, type) as T

/**
 * The persistent class registered for the type of the entity.
 */
@JvmName("persistentClassOfEntity")
fun asPersistentClass(entity: Entity): BasePersistentClassImpl = entity.asPersistentClass()
