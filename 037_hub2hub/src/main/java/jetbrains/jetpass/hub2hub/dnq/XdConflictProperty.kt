/*
 * Persists one named property value as a JPConflictProperty entity in the SpringStoreContainer
 * store. The companion's new sets the required name and the nullable value together in one
 * creation block.
 */
package jetbrains.jetpass.hub2hub.dnq

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

@Suppress("PropertyName")
class XdConflictProperty(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdConflictProperty>("JPConflictProperty", SpringStoreContainer) {
        /**
         * Both fields are set inside the creation block, so the required propertyName is never
         * left empty after new.
         */
        fun new(name: String, value: Comparable<*>?) : XdConflictProperty {
            return new {
                propertyName = name
                this.value = value
            }
        }
    }

    var propertyName by xdRequiredStringProp()

    // Stored as a raw primitive under "propertyValue", since its type varies per conflict
    var value: Comparable<*>?
        get() = PrimitiveAssociationSemantics.get(entity, "propertyValue", null) as Comparable<*>?
        set(value) {
            // The getter reads the same key with a null default, so an unset value reads back as
            // null.
            PrimitiveAssociationSemantics.set(entity, "propertyValue", value)
        }
}
