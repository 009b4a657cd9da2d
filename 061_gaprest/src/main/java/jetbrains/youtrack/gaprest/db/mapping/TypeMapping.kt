package jetbrains.youtrack.gaprest.db.mapping

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

/**
 * Which REST class serves the stored entities of which persistent class (in the order given).
 */
open class TypeMapping(vararg values: Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>) {
    val mapping: Map<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> = linkedMapOf(*values)

    /**
     * The entity types of the mapped persistent classes.
     */
    val entityTypes: List<String>
        get() = mapping.keys.map { XodusDatabase.getName(it) }

    /**
     * The REST classes mapped to.
     */
    val allTypes: Collection<Class<out DatabaseEntity>>
        get() = mapping.values.distinct()

    /**
     * Whether entities of this type (or of a subtype of a mapped type) are mapped.
     */
    fun isMapped(entityType: String): Boolean =
            XodusDatabase.thisAndSuperTypes(entityType).any { it in entityTypes }

    /**
     * The entity wrapped into the REST class of its type.
     */
    open fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(mapping, entity)
}
