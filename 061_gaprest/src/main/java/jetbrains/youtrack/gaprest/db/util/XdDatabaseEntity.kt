/*
 * Base for database entities backed by an XdEntity. The XdEntity type comes, by reflection, from
 * the declared type of the subclass's xdEntity property. That type supplies the entity type name
 * and creates new backing entities.
 */
package jetbrains.youtrack.gaprest.db.util

import com.fasterxml.jackson.annotation.JsonIgnore

import java.lang.reflect.InvocationTargetException

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.memberFunctions

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.entityType

abstract class XdDatabaseEntity : DatabaseEntity() {
    /**
     * Empty string when no XdEntity type can be resolved.
     */
    override val entityType: String get() {
        return xdEntityType?.entityType ?: ""
    }

    @get:JsonIgnore
    abstract val xdEntity: XdEntity

    /**
     * Only an xdEntity property declared on the runtime class counts, and its declared type must
     * be narrower than XdEntity; otherwise null.
     */
    @Suppress("unchecked_cast")
    private val xdEntityType: XdEntityType<*>?
        get() {
            return this::class.declaredMemberProperties.firstOrNull { it.name == "xdEntity" }?.returnType?.classifier?.let {
                if (it is KClass<*> && it != XdEntity::class) {
                    (it as? KClass<XdEntity>)?.entityType
                } else {
                    null
                }
            }
        }

    /**
     * Without arguments, calls new() on the type. Otherwise it picks a new function whose
     * parameter count, including the receiver, is args.size + 1. When no type is resolved, the
     * superclass decides.
     */
    override fun constructor(vararg args: Any): TransientEntity {
        return xdEntityType?.let { type ->
            if (args.isEmpty()) {
                type.new().entity as TransientEntity
            } else {
                try {
                    // look up a `new` function on the entity type taking as many parameters as arguments were given
                    type::class.memberFunctions
                            .find { it.name == "new" && it.parameters.size == args.size + 1 }
                            ?.let { (it.call(type, *args) as XdEntity).entity as TransientEntity }
                            ?: throw IllegalArgumentException("Class should have new() static method with ${args.size} parameters")
                } catch (e: InvocationTargetException) {
                    // Rethrows the exception raised inside new instead of the reflection wrapper.
                    throw e.targetException
                }
            }
        } ?: super.constructor(*args)
    }
}
