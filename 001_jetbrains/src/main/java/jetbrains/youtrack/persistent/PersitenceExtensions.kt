/*
 * Gives two persistence helpers: one turns a string id into a typed entity wrapper in the current
 * store session, the other aborts with a user-facing constraint error.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.session
import kotlinx.dnq.toXd

fun <T : XdEntity> XdEntityType<T>.find(id: String): T? {
    with (transientEntityStore.session) {
        return (getEntity(toEntityId(id)) as TransientEntity).toXd()
    }
}

/**
 * Returns Nothing, so callers can use it where a value is expected; a null entity passes null as
 * the offending entity.
 */
fun userFriendlyFail(msg: String, entity: XdEntity? = null): Nothing {
    throw ConstraintsValidationException(UserConstraintValidationException(msg, entity?.entity as TransientEntity?))
}
