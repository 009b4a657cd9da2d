/*
 * Entity holding a project's settings for a simple custom field, with a factory that links each
 * new one to its prototype and project.
 */
package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject

open class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdLegacyEntityType<SimpleProjectCustomFieldImpl, XdSimpleProjectCustomField>() {
        fun new_(prototype: XdCustomFieldPrototype, project: XdProject, init: ((XdSimpleProjectCustomField) -> Unit)? = null): XdSimpleProjectCustomField {
            // The entity's init with the prototype and project runs inside the creation block, so
            // the optional caller callback already sees a linked entity.
            return new { this.init(prototype, project) }.apply {
                init?.invoke(this)
            }
        }
    }
}
