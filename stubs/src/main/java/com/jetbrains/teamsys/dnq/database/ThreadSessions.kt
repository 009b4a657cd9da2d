// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

/** The session bound to the current thread; IllegalStateException if there is none. */
fun getThreadSessionOrThrow(store: TransientEntityStore): TransientStoreSession = store.getThreadSessionOrThrow()
