// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.reflect.KProperty

/**
 * A typed view of a Xodus entity. Subclasses declare their properties and links with the xd*
 * delegates, which read and write the entity in the current transient session.
 */
abstract class XdEntity(val entity: Entity) {

    /** The entity id as a string. */
    val xdId: String get() = entity.toIdString()

    val entityId: EntityId get() = entity.id

    /** True if the entity was created in the current session and not yet flushed. */
    val isNew: Boolean get() = (entity as? TransientEntity)?.isNew ?: false

    /** True if the entity is deleted (in this session or in the database). */
    val isRemoved: Boolean get() = (entity as? TransientEntity)?.isRemoved ?: false

    val isReadOnly: Boolean get() = (entity as? TransientEntity)?.isReadonly ?: false

    /** Deletes the entity; links are cleared or cascaded as the model's delete policies say. */
    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is XdEntity) return false
        return entity == other.entity
    }

    override fun hashCode(): Int = entity.hashCode()

    override fun toString(): String = "${javaClass.simpleName}[${entity.toIdString()}]"
}

/** The typed view of the entity, of the class registered for its type (or its nearest super type). */
fun <T : XdEntity> Entity.toXd(): T = XdModel.toXd(this)

/** The typed view of the entity, of whatever class is registered for its type. */
val Entity.wrapper: XdEntity get() = XdModel.toXd(this)

/** The entity type name of an MPS persistent class, from its `__ENTITY_TYPE__` constant. */
fun <P : BasePersistentClassImpl> Class<P>.getEntityType(): String {
    var c: Class<*>? = this
    while (c != null && c != Any::class.java) {
        try {
            val field = c.getDeclaredField("__ENTITY_TYPE__")
            field.isAccessible = true
            return field.get(null) as String
        } catch (e: NoSuchFieldException) {
            c = c.superclass
        }
    }
    throw IllegalArgumentException("$name declares no __ENTITY_TYPE__")
}

/**
 * An entity type whose behaviour lives in an MPS persistent class: [mpsType] is the registered
 * instance of that class for the type.
 */
interface XdLegacyClassHolder<P : BasePersistentClassImpl, T : XdEntity> {
    val entityType: String

    @Suppress("UNCHECKED_CAST")
    val mpsType: P
        get() = DnqUtils.getPersistentClassInstance<BasePersistentClassImpl>(null, entityType) as P
}

/** The session bound to the current thread; fails if there is none. */
val TransientEntityStore.session: TransientStoreSession
    get() = threadSession ?: throw IllegalStateException("There is no transient session on the current thread")

/** Thrown when a required property or link is read and has no value. */
class RequiredPropertyUndefinedException(val entity: XdEntity, val property: KProperty<*>) :
        RuntimeException("Required property ${property.name} of ${entity.entity.type}[${entity.entity.toIdString()}] is undefined")

/** Thrown when an entity is to be wrapped and no entity class is registered for its type. */
class XdWrapperNotFoundException(val entityType: String) :
        RuntimeException("No entity class is registered for entity type $entityType")
