// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.EnumConst

/** An entity that is one of the fixed constants of its type. */
abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    /** The constant's name. */
    val name: String get() = entity.getProperty(EnumConst.ENUM_CONST_NAME_PROPERTY) as String
}
