package jetbrains.youtrack.gaprest.db.resource

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.session

/**
 * A root REST resource ("/api/<path>") over all stored entities of the mapped persistent classes,
 * each served as its mapped REST class: list (security-filtered), get by id, create, update,
 * replace and delete. securityFilter tells which entities the caller may see (by default those
 * whose own access check passes).
 */
@Produces(MediaType.APPLICATION_JSON)
open class XodusRootEntitySequenceResource(val store: TransientEntityStoreImpl,
                                           vararg values: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>,
                                           typeMapping: TypeMapping? = null,
                                           securityFilter: ((DatabaseEntity) -> Boolean)? = null)
    : RootEntitySequenceResource<DatabaseEntity> {

    constructor(store: TransientEntityStoreImpl,
                values: Array<Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>>,
                securityFilter: ((DatabaseEntity) -> Boolean)? = null) : this(store, *values, securityFilter = securityFilter)

    val typeMapping: TypeMapping = typeMapping ?: TypeMapping(*values)

    val securityFilter: (DatabaseEntity) -> Boolean = securityFilter ?: rootSecurityFilter

    /**
     * The REST class of the first mapping.
     */
    override val baseType = (values.firstOrNull()?.second ?: DatabaseEntity::class.java).kotlin

    override fun getAll(): Sequence<DatabaseEntity> =
            typeMapping.entityTypes.asSequence()
                    .flatMap { QueryOperations.queryGetAll(it).asSequence() }
                    .distinct()
                    .map { typeMapping.wrap(it) }

    override fun applySecurity(values: Sequence<DatabaseEntity>): Sequence<DatabaseEntity> = values.filter(securityFilter)

    /**
     * The entity is looked up by its stored id; an id of no entity, of a removed one, of one of
     * another type or of one the caller may not see gives 404.
     */
    @Path("{id}")
    override fun getElementById(@PathParam("id") id: String): Any {
        val entity = try {
            val session = store.session
            session.getEntity(session.toEntityId(id))
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: EntityRemovedInDatabaseException) {
            null
        }
        if (entity == null || EntityOperations.isRemoved(entity) || !typeMapping.isMapped(entity.type)) {
            throw elementNotFound(id)
        }
        val element = typeMapping.wrap(entity)
        if (!securityFilter(element)) throw elementNotFound(id)
        return getElementResource(element)
    }

    override fun getElementResource(element: DatabaseEntity): Any =
            object : RootSequenceElementResource<DatabaseEntity>(element, this), DelegateBasedSubResourceGetter<DatabaseEntity> {}

    /**
     * A new entity of clazz, attached to a new stored entity made from args.
     */
    override fun create(clazz: Class<out DatabaseEntity>, vararg args: Any): DatabaseEntity {
        val result = super.create(clazz)
        result._setEntity(result.constructor(*args))
        return result
    }

    override fun doDelete(entity: DatabaseEntity) {
        EntityOperations.remove(entity.entity)
    }

    /**
     * The root sequence puts no restriction of its own on adding entities; the entities' own
     * checks apply. Resources that need one override this.
     */
    override fun assertUpdateAccess() {
    }
}
