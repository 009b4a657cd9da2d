package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.store.container.StoreContainer

/**
 * The store of the service's entities: the TransientEntityStore bean of the Spring context
 * ("transientEntityStore" if there are several), else the store the DNQ runtime was given.
 */
object SpringStoreContainer : StoreContainer {
    const val STORE_BEAN_NAME = "transientEntityStore"

    override val store: TransientEntityStore
        get() {
            val ctx = SpringUtils.getSpringContext()
            if (ctx != null) {
                val names = ctx.getBeanNamesForType(TransientEntityStore::class.java)
                val name = when {
                    names.size == 1 -> names[0]
                    STORE_BEAN_NAME in names -> STORE_BEAN_NAME
                    else -> null
                }
                if (name != null) {
                    return ctx.getBean(name, TransientEntityStore::class.java)
                }
            }
            return DnqUtils.getTransientStore()
        }
}
