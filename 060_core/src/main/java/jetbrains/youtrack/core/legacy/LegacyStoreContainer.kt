package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.store.container.StoreContainer

/**
 * The store of the legacy (MPS generated) persistent classes, the one the static DnqUtils API
 * works on; entity types over legacy classes live in it. Read on every access, so a store set up
 * later is seen.
 */
object LegacyStoreContainer : StoreContainer {
    override val store: TransientEntityStore
        get() = DnqUtils.getTransientStore()

    /**
     * The same store for Kotlin callers that ask for it by the getter's name (Java callers get the
     * property getter).
     */
    @JvmName("storeOf")
    fun getStore(): TransientEntityStore = store
}
