/*
 * Persists the project-level settings of a text custom field in the legacy store as entity type
 * TextProjectCustomField, with an integer size on top of the simple project field data.
 */
package jetbrains.charisma.customfields.simple.text

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp

class XdTextProjectCustomField(entity: Entity): XdSimpleProjectCustomField(entity) {
    var size by xdIntProp()
    companion object : XdNaturalEntityType<XdTextProjectCustomField>(
        "TextProjectCustomField",
        storeContainer = LegacyStoreContainer
    ) {
        // Links the new entity to its prototype and project and sets size to 3 inside the creation
        // block.
        fun new(prototype: XdCustomFieldPrototype, project: XdProject, init: (XdTextProjectCustomField.() -> Unit)? = null): XdTextProjectCustomField {
            val entity = XdTextProjectCustomField.new {
                this.init(prototype, project)
                this.size = 3
            }
            // The caller's init runs after these defaults, so it sees size 3 and may override it.
            return entity.apply { init?.invoke(entity) }
        }
    }
}
