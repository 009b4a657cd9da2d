package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass

/**
 * Wraps stored entities into their REST entities, and names the entity types of classes.
 */
object XodusDatabase {
    /**
     * The entity type of a class name: a persistent class "XImpl" and a REST class "X" both give
     * "X".
     */
    fun getName(name: String): String = name.removeSuffix("Impl")

    fun getName(clazz: Class<*>): String = getName(clazz.simpleName)

    fun getName(clazz: KClass<*>): String = getName(clazz.java)

    /**
     * A new instance of clazz (made with its no-argument constructor) attached to entity.
     */
    fun <T : DatabaseEntity> wrap(clazz: Class<out T>, entity: Entity): T {
        val constructor = clazz.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() }
                ?: throw IllegalArgumentException("Class ${clazz.name} must have a constructor with 0 parameters")
        constructor.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val result = try {
            constructor.newInstance() as T
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        result._setEntity(transientOf(entity))
        return result
    }

    fun <T : DatabaseEntity> wrap(clazz: KClass<out T>, entity: Entity): T = wrap(clazz.java, entity)

    /**
     * Wraps entity into the REST class that mapping gives for the persistent class of its type or,
     * failing that, of the nearest of its supertypes.
     */
    fun <T : DatabaseEntity> wrap(mapping: Map<Class<out BasePersistentClassImpl>, Class<out T>>, entity: Entity): T {
        val byType = mapping.entries.associate { getName(it.key) to it.value }
        val clazz = thisAndSuperTypes(entity.type).mapNotNull { byType[it] }.firstOrNull()
                ?: throw IllegalArgumentException("No REST type is mapped for entity type ${entity.type}")
        return wrap(clazz, entity)
    }

    /**
     * The type and its supertypes, nearest first, as the model of the store knows them.
     */
    fun thisAndSuperTypes(type: String): List<String> {
        val metaData = DnqUtils.getTransientStore().modelMetaData?.getEntityMetaData(type)
                ?: return listOf(type)
        return metaData.thisAndSuperTypes.toList()
    }

    /**
     * The entity as seen in the current session.
     */
    private fun transientOf(entity: Entity): TransientEntity {
        if (entity is TransientEntity) return entity
        val session = DnqUtils.getCurrentTransientSession()
                ?: throw IllegalStateException("There is no transient session to read entity ${entity.toIdString()} in")
        return session.newEntity(entity)
    }
}
