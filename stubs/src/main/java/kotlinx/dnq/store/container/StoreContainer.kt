// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

/** Gives the entity types the transient store their entities live in. */
interface StoreContainer {
    val store: TransientEntityStore
}
