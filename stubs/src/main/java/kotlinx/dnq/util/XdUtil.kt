// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
@file:JvmName("XdUtilKt")

package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.XdLink
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The name the property has in the database. */
fun KProperty1<*, *>.getDBName(): String {
    val d = XdModel.delegateOf(this)
    return d?.dbPropertyName ?: name
}

/** The name the property has in the database, looked up on the given entity type's class. */
fun <R : XdEntity> KProperty1<R, *>.getDBName(entityType: XdEntityType<R>): String {
    val d = XdModel.delegatesOf(entityType.entityClass)[name] ?: XdModel.delegateOf(this)
    return d?.dbPropertyName ?: name
}

fun <R : XdEntity> KProperty1<R, *>.getDBName(klass: KClass<R>): String {
    val d = XdModel.delegatesOf(klass.java)[name] ?: XdModel.delegateOf(this)
    return d?.dbPropertyName ?: name
}

/** The entity type (companion object) of the entity class. */
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T> @JvmName("entityTypeOfKClass") get() = XdModel.getOrThrow(java)

val <T : XdEntity> Class<T>.entityType: XdEntityType<T> @JvmName("entityTypeOfClass") get() = XdModel.getOrThrow(this)

fun <T : XdEntity> getEntityType(klass: KClass<T>): XdEntityType<T> = XdModel.getOrThrow(klass.java)

fun <T : XdEntity> getEntityType(clazz: Class<T>): XdEntityType<T> = XdModel.getOrThrow(clazz)

/** The entity type of the class of this entity. */
@Suppress("UNCHECKED_CAST")
val <T : XdEntity> T.entityType: XdEntityType<T> get() = XdModel.getOrThrow(javaClass) as XdEntityType<T>

/** True if the entity was changed in the current session. */
fun XdEntity.hasChanges(): Boolean = (entity as? TransientEntity)?.hasChanges() ?: false

/** True if the property (or link) was changed in the current session. */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean =
        (entity as? TransientEntity)?.hasChanges(property.getDBName()) ?: false

/** True if the property has a value (for links: points to or holds at least one entity). */
fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>): Boolean {
    val d = XdModel.delegateOf(property)
    val name = d?.dbPropertyName ?: property.name
    return when {
        d is XdLink<*, *, *> -> entity.getLink(name) != null
        entity.getProperty(name) != null -> true
        else -> entity.getBlobNames().contains(name)
    }
}
