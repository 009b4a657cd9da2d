// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.store.container.StoreContainer

/**
 * The type of an entity class, usually its companion object: the Xodus entity type name, the
 * store the entities live in, creating and wrapping entities and querying all of them.
 */
abstract class XdEntityType<T : XdEntity>(val storeContainer: StoreContainer) {

    /** The Xodus entity type name. */
    abstract val entityType: String

    /** The store bound to the current thread (see DnqUtils.bindThreadStore), else the container's. */
    val entityStore: TransientEntityStore get() = DnqUtils.getThreadBoundStore() ?: storeContainer.store

    /** The entity class: the class this companion object belongs to. */
    @Suppress("UNCHECKED_CAST")
    open val entityClass: Class<T>
        get() = (javaClass.enclosingClass ?: throw IllegalStateException("$javaClass is not the companion of an entity class")) as Class<T>

    init {
        XdModel.registerLater(this)
    }

    /** The typed view of an entity of this type (or of a sub type). */
    fun wrap(entity: Entity): T {
        val xd = XdModel.toXd<XdEntity>(entity)
        @Suppress("UNCHECKED_CAST")
        return if (entityClass.isInstance(xd)) xd as T else throw ClassCastException("${entity.type} entity $xd is not a $entityType")
    }

    /** All entities of this type (and its sub types). */
    fun all(): XdQuery<T> = XdQueryImpl(QueryOperations.queryGetAll(entityType), this)

    /**
     * Creates an entity of this type in the current session and lets [init] fill it. A type with a
     * persistent class is created by that class's constructor, which sets its defaults and parts.
     */
    open fun new(init: (T.() -> Unit) = {}): T = create(init)

    /** Creates the entity as [new] does, without the steps a type adds in its override of [new] (findOrNew's callers take them). */
    internal fun create(init: T.() -> Unit): T {
        val entity = DnqUtils.findPersistentClassInstance(entityType)?.construct(entityType)
                ?: entityStore.session.newEntity(entityType)
        val xd = XdModel.newInstance(entityClass, entity)
        xd.init()
        return xd
    }

    override fun toString(): String = "XdEntityType($entityType)"
}

/**
 * An entity type whose name is given, or else is the entity class name without its "Xd" prefix.
 */
abstract class XdNaturalEntityType<T : XdEntity>(
        entityType: String? = null,
        storeContainer: StoreContainer
) : XdEntityType<T>(storeContainer) {
    private val explicitEntityType = entityType

    override val entityType: String by lazy {
        explicitEntityType ?: entityClass.simpleName.removePrefix("Xd")
    }
}
