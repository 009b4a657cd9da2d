package jetbrains.youtrack.gaprest.resources

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.adaptMapProp

/**
 * entity as an entity of class T: itself when it is one, an entity (POJO) of T read from a JSON
 * object sent as a map, null when it is null or an entity of another class.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T : Entity> convertEntity(entity: Any?): T? = when (entity) {
    is T -> entity
    is Map<*, *> -> (entity as Map<String, Any?>).adaptMapProp(T::class.java, null)
    else -> null
}
