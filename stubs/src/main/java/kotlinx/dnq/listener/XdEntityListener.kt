// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
@file:JvmName("XdEntityListenerKt")

package kotlinx.dnq.listener

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EventsMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import java.util.WeakHashMap

/**
 * Listens to the changes of the entities of a type, as entity class instances: "old" is the
 * entity as it was before the session's changes. A listener overrides the calls it needs; the
 * others do nothing.
 */
interface XdEntityListener<in T : XdEntity> {
    fun addedAsync(added: T) = Unit
    fun addedSync(added: T) = Unit
    fun addedSyncBeforeConstraints(added: T) = Unit
    fun addedSyncAfterConstraints(added: T) = Unit

    fun updatedAsync(old: T, current: T) = Unit
    fun updatedSync(old: T, current: T) = Unit
    fun updatedSyncBeforeConstraints(old: T, current: T) = Unit
    fun updatedSyncAfterConstraints(old: T, current: T) = Unit

    fun removedAsync(removed: T) = Unit
    fun removedSync(removed: T) = Unit
    fun removedSyncBeforeConstraints(removed: T) = Unit
    fun removedSyncAfterConstraints(removed: T) = Unit
}

/**
 * The listener as a listener of store entities. Two adapters of the same listener are equal, so
 * a new adapter removes the one registered before.
 */
fun <T : XdEntity> XdEntityListener<T>.asLegacyListener(): IEntityListener<Entity> = LegacyListener(this)

private class LegacyListener<T : XdEntity>(val listener: XdEntityListener<T>) : IEntityListener<Entity> {
    private fun wrap(e: Entity): T = e.toXd()

    override fun addedAsync(added: Entity) = listener.addedAsync(wrap(added))
    override fun addedSync(added: Entity) = listener.addedSync(wrap(added))
    override fun addedSyncBeforeConstraints(added: Entity) = listener.addedSyncBeforeConstraints(wrap(added))
    override fun addedSyncAfterConstraints(added: Entity) = listener.addedSyncAfterConstraints(wrap(added))

    override fun updatedAsync(old: Entity, current: Entity) = listener.updatedAsync(wrap(old), wrap(current))
    override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(wrap(old), wrap(current))
    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = listener.updatedSyncBeforeConstraints(wrap(old), wrap(current))
    override fun updatedSyncAfterConstraints(old: Entity, current: Entity) = listener.updatedSyncAfterConstraints(wrap(old), wrap(current))

    override fun removedAsync(removed: Entity) = listener.removedAsync(wrap(removed))
    override fun removedSync(removed: Entity) = listener.removedSync(wrap(removed))
    override fun removedSyncBeforeConstraints(removed: Entity) = listener.removedSyncBeforeConstraints(wrap(removed))
    override fun removedSyncAfterConstraints(removed: Entity) = listener.removedSyncAfterConstraints(wrap(removed))

    override fun equals(other: Any?): Boolean = other is LegacyListener<*> && other.listener == listener
    override fun hashCode(): Int = listener.hashCode()
}

/** Listens through the multiplexer to the changes of the type's entities. */
fun <T : XdEntity> EventsMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) {
    addListener(entityType.entityType, listener.asLegacyListener())
}

fun <T : XdEntity> EventsMultiplexer.removeListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) {
    removeListener(entityType.entityType, listener.asLegacyListener())
}

/** The multiplexer that dispatches the store's changes to the listeners added with the store. */
private val storeMultiplexers = WeakHashMap<TransientEntityStore, EventsMultiplexer>()

private fun multiplexerOf(store: TransientEntityStore): EventsMultiplexer =
        synchronized(storeMultiplexers) { storeMultiplexers.getOrPut(store) { EventsMultiplexer(store) } }

/** Listens to the changes of the type's entities in the store. */
fun <T : XdEntity> addListener(entityType: XdEntityType<T>, store: TransientEntityStore, listener: XdEntityListener<T>) {
    multiplexerOf(store).addListener(entityType, listener)
}

fun <T : XdEntity> removeListener(entityType: XdEntityType<T>, store: TransientEntityStore, listener: XdEntityListener<T>) {
    multiplexerOf(store).removeListener(entityType, listener)
}

@JvmName("addTypeListener")
fun <T : XdEntity> XdEntityType<T>.addListener(store: TransientEntityStore, listener: XdEntityListener<T>) =
        addListener(this, store, listener)

@JvmName("removeTypeListener")
fun <T : XdEntity> XdEntityType<T>.removeListener(store: TransientEntityStore, listener: XdEntityListener<T>) =
        removeListener(this, store, listener)
