/*
 * Looks up the DNQ transient store and the Exodus persistent store by bean name through
 * ServiceLocator, and offers each store both as a function and as a property.
 */
package jetbrains.youtrack.gaprest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getTransientEntityStore(): TransientEntityStoreImpl {
  return ServiceLocator.getBean("transientEntityStore") as TransientEntityStoreImpl
}

fun getPersistentEntityStore(): PersistentEntityStore {
  return ServiceLocator.getBean("persistentEntityStore") as PersistentEntityStore
}

val transientEntityStore: TransientEntityStoreImpl @JvmName("transientEntityStore") get() = getTransientEntityStore()

val persistentEntityStore: PersistentEntityStore @JvmName("persistentEntityStore") get() = getPersistentEntityStore()
