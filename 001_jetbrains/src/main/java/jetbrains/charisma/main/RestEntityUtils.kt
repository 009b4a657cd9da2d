package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.db.session
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdUser
import kotlin.reflect.KClass

/**
 * Find entity of type specified by entity id.
 */
fun <Target : DatabaseEntity> findById(clazz: KClass<out Target>, id: String): Target? {
    val session = transientEntityStore.session
    // An id of a removed entity yields null rather than a wrapper.
    return (session.getEntity(session.toEntityId(id)) as TransientEntity).let {
        if (EntityOperations.isRemoved(it)) null else XodusDatabase.wrap(clazz, it)
    }
}


/**
 * Get secured entity or null if it isn't found or can't be accessed.
 */
fun <Target : DatabaseEntity> Target.findSecuredOrNull(clazz: Class<out Target> = this.sourceClazz()): Target? {
    // An entity that does not provide an id gives null without any lookup.
    return if (provides(jetbrains.gap.resource.Entity::id).not()) null else clazz.findSecuredByIdOrNull(id)
}

/**
 * Get secured entity by id or null if it isn't found or can't be accessed.
 */
fun <Target : DatabaseEntity> Class<out Target>.findSecuredByIdOrNull(id: String): Target? {
    val entity = try {
        transientEntityStore.find(this, id)
    } catch (e: EntityRemovedInDatabaseException) {
        null
    }
    // Entities that are not Secured are returned without an access check.
    return if (entity != null && (entity !is Secured || entity.canAccess())) entity else null
}

/**
 * Execute block of code as provided user entity
 */
inline fun <R> runAs(user: Entity, block: () -> R): R {
    // The finally block unsets the temporary principal even when block throws.
    try {
        principalManager.setTemporaryServerPrincipal(user)
        return block()
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }
}

/**
 * Execute block of code as provided user
 */
inline fun <R> runAs(user: XdUser, block: () -> R): R {
    // The entity is read before the principal is set, so a failure here leaves nothing to unset.
    val userEntity = user.entity
    try {
        principalManager.setTemporaryServerPrincipal(userEntity)
        return block()
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }
}
