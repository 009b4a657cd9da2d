/*
 * Base class for JSON singleton root resources: a subclass supplies one TransientEntity as value,
 * and doGet wraps it as a DatabaseEntity of baseType.
 */
package jetbrains.youtrack.gaprest

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass

@Produces("application/json")
abstract class YouTrackSingletonResource<Type : DatabaseEntity>(override val baseType: KClass<out Type>) : SingletonRootEntityResource<DatabaseEntity>, DelegateBasedSubResourceGetter<DatabaseEntity> {
    abstract val value: TransientEntity

    /**
     * value is read again on every call, and baseType.java is passed to XodusDatabase.wrap as the
     * target class.
     */
    override fun doGet(): DatabaseEntity? {
        return XodusDatabase.wrap(baseType.java, value)
    }
}
