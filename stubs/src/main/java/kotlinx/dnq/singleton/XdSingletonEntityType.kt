// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.store.container.StoreContainer

/** A type with exactly one entity, created (and filled by [initSingleton]) on first read. */
abstract class XdSingletonEntityType<T : XdEntity>(
        entityType: String? = null,
        storeContainer: StoreContainer
) : XdNaturalEntityType<T>(entityType, storeContainer) {

    /** Fills the entity when it is created. */
    open fun initSingleton(singletonInstance: T) = Unit

    fun get(): T = all().firstOrNull() ?: new { initSingleton(this) }
}
