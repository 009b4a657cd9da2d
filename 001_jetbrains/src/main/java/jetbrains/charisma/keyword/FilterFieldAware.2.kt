package jetbrains.charisma.keyword

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.session

/**
 * Any failure, including an id that cannot be parsed, gives null instead of an exception.
 */
fun findEntityById(id: String): Entity? = try {
    with (transientEntityStore.session) {
        getEntity(toEntityId(id))
    }
} catch (e: Exception) {
    null
}
