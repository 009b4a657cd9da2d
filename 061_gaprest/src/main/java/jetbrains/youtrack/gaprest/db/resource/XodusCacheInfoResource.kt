package jetbrains.youtrack.gaprest.db.resource

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import javax.ws.rs.GET
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

/**
 * The state of the entity iterable cache of the database (the cache of query results).
 */
open class XodusCacheInfo(override val id: String,
                          val hitRate: Float,
                          val countsCacheHitRate: Float,
                          val size: Int) : Entity()

/**
 * A root resource reporting the state of the query result cache of the store's database.
 */
@Produces(MediaType.APPLICATION_JSON)
open class XodusCacheInfoResource(val store: TransientEntityStoreImpl) : Resource<XodusCacheInfo> {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    open fun get(): XodusCacheInfo {
        assertAccess()
        val cache = store.persistentStore.entityIterableCache
        return XodusCacheInfo(store.persistentStore.name, cache.hitRate(), cache.countsCacheHitRate(), cache.count())
    }

    /**
     * Anyone may read it unless a subclass restricts it.
     */
    open fun assertAccess() {
    }
}
