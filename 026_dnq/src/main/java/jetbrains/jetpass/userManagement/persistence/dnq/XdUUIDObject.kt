package jetbrains.jetpass.userManagement.persistence.dnq

import com.jetbrains.teamsys.dnq.database.EntityLifecycle
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.dnq.legacyTransactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * An entity of the user service with a global id, [uuid]: the id clients and other services know
 * it by. Subclasses may hook into the flush ([beforeFlush]) and the removal ([beforeRemove]) of
 * the entity.
 */
abstract class XdUUIDObject(entity: Entity) : XdEntity(entity) {

    var uuid: String by xdRequiredStringProp(unique = true)

    /** How the entity is named in messages. */
    open val presentation: String get() = "${entity.type} $uuid"

    /** Gives the entity a new random id. */
    fun initUUID() {
        uuid = UUID.randomUUID().toString()
    }

    /** Runs before a flush writes the changes of the entity; may throw to refuse them. */
    open fun beforeFlush() = Unit

    /** Runs before the entity is deleted. */
    open fun beforeRemove() = Unit

    companion object : XdUUIDObjectNaturalEntityType<XdUUIDObject>("JPUUIDObject")
}

/**
 * The entity type of an [XdUUIDObject] class in the service's store: new entities get a random
 * uuid, and entities are found by their uuid.
 */
abstract class XdUUIDObjectNaturalEntityType<T : XdUUIDObject>(entityType: String? = null) :
        XdNaturalEntityType<T>(entityType, SpringStoreContainer) {

    /** The entity with the uuid, or null if there is none (or the uuid is null). */
    fun resolve(uuid: String?): T? {
        if (uuid == null) return null
        return all().query(XdUUIDObject::uuid eq uuid).firstOrNull()
    }

    /** Creates an entity with a new random uuid; [init] may still set another one. */
    override fun new(init: T.() -> Unit): T = super.new {
        initUUID()
        init()
    }

    /** The same as [new], for the companions that declare a `new` with other parameters. */
    fun new_(init: T.() -> Unit = {}): T = new(init)

    /**
     * Makes the entities the type needs from the start (e.g. its singleton). Called in a
     * transaction once the model is registered with the store, see [initXdHubModel].
     */
    open fun initEntityType() = Unit
}

/** The persistent id of the entity, as a string ("type-local"), which stays the same for its life. */
val XdEntity.persistentID: String get() = entity.id.toString()

/**
 * The one entity of the type: found, or created with [init] on the first read when there is none.
 * To be used in the companion of the entity class: `val instance by xdSingleton { ... }`.
 */
fun <T : XdUUIDObject> XdUUIDObjectNaturalEntityType<T>.xdSingleton(init: T.() -> Unit = {}): ReadOnlyProperty<Any?, T> {
    val type = this
    return object : ReadOnlyProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                type.all().firstOrNull() ?: type.new(init)
    }
}

/** Calls the flush and removal hooks of the [XdUUIDObject]s. */
private object XdUUIDObjectLifecycle : EntityLifecycle {
    private fun wrap(entity: Entity): XdUUIDObject? = try {
        entity.toXd<XdEntity>() as? XdUUIDObject
    } catch (e: RuntimeException) {
        null
    }

    override fun beforeFlush(entity: Entity) {
        wrap(entity)?.beforeFlush()
    }

    override fun beforeRemove(entity: Entity) {
        wrap(entity)?.beforeRemove()
    }

    override fun requiresProperty(name: String, entity: Entity): Boolean? = null
}

private val initializedStores = ConcurrentHashMap.newKeySet<Any>()

/**
 * Joins the registered [XdUUIDObject] types to the service's store: their flush and removal hooks
 * are registered with it, and each type makes the entities it needs ([XdUUIDObjectNaturalEntityType.initEntityType]).
 * To be called once the entity classes are registered with the model and the store's metadata is
 * built. Later calls for the same store do nothing.
 */
fun initXdHubModel() {
    val store = SpringStoreContainer.store
    if (!initializedStores.add(store)) return
    val types = XdModel.hierarchy.values
            .map { it.entityType }
            .filter { XdUUIDObject::class.java.isAssignableFrom(it.entityClass) }
    if (store is TransientEntityStoreImpl) {
        types.forEach { store.registerLifecycle(it.entityType, XdUUIDObjectLifecycle) }
    }
    legacyTransactional {
        types.filterIsInstance<XdUUIDObjectNaturalEntityType<*>>().forEach { it.initEntityType() }
    }
}
