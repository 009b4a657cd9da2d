/*
 * Creates a removed-field prototype from an existing prototype. It copies the id, name, type and
 * permission names, and stores a transformed ordinal. It then links the new record into every
 * project whose prototypes already contain the source prototype.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

class XdRemovedCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdLegacyEntityType<RemovedCustomFieldPrototypeImpl, XdRemovedCustomFieldPrototype>() {
        fun new(prototype: XdCustomFieldPrototype): XdRemovedCustomFieldPrototype {
            return new {
                id = prototype.id
                name = prototype.name
                typeName = prototype.typeName
                readPermissionName = prototype.readPermissionName
                writePermissionName = prototype.writePermissionName
                // Moves the ordinal into the negative range. Ordinal 0 becomes -1 and ordinal 3
                // becomes -4, so no non-negative ordinal can match it.
                ordinal = -prototype.ordinal - 1
                // Only projects that link to the source prototype receive the new record, and the
                // source link is left in place.
                XdProject
                        .query(XdProject::prototypes contains prototype)
                        .asIterable()
                        .forEach { project ->
                            project.prototypes.add(this)
                        }
            }
        }
    }
}
