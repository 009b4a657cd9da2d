// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.EntityStore

/** The session bound to the current thread; IllegalStateException if there is none. */
fun getThreadSessionOrThrow(store: TransientEntityStore): TransientStoreSession = store.getThreadSessionOrThrow()

/** The same for the store of an entity (a transient store, as every entity of a session has). */
fun EntityStore.getThreadSessionOrThrow(): TransientStoreSession = (this as TransientEntityStore).getThreadSessionOrThrow()
