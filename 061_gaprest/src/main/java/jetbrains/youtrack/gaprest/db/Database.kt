@file:JvmName("DatabaseKt")

package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

/**
 * The session of the current thread in the store; IllegalStateException when there is none.
 */
val TransientEntityStore.session: TransientStoreSession
    get() = threadSessionOrThrow

@JvmName("sessionOf")
fun getSession(store: TransientEntityStore): TransientStoreSession = store.session

/**
 * The entity of clazz with the REST id (the stored entity id) in the current session, or null when
 * it was removed. An id of no stored entity fails as the store does.
 */
fun <T : DatabaseEntity> TransientEntityStore.find(clazz: Class<out T>, id: String): T? {
    val session = session
    val entity = session.getEntity(session.toEntityId(id))
    return if (EntityOperations.isRemoved(entity)) null else XodusDatabase.wrap(clazz, entity)
}

@JvmName("findIn")
fun <T : DatabaseEntity> find(store: TransientEntityStore, clazz: Class<out T>, id: String): T? = store.find(clazz, id)
