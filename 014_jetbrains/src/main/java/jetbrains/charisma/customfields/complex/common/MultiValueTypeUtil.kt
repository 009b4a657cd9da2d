package jetbrains.charisma.customfields.complex.common

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

/**
 * Values of a field that holds many: the issue links to each of them under the prototype's id.
 */
object MultiValueTypeUtil {
    /**
     * The given values become the field's only values; null clears the field.
     */
    @JvmStatic
    fun setValue(issue: Entity, prototype: Entity, values: Iterable<Entity>?) {
        val linkName = linkName(prototype)
        DirectedAssociationSemantics.clearToMany(issue, linkName)
        values?.forEach { DirectedAssociationSemantics.createToMany(issue, linkName, it) }
    }

    @JvmStatic
    fun addValue(issue: Entity, prototype: Entity, value: Entity) {
        DirectedAssociationSemantics.createToMany(issue, linkName(prototype), value)
    }

    @JvmStatic
    fun removeValue(issue: Entity, prototype: Entity, value: Entity) {
        DirectedAssociationSemantics.removeToMany(issue, linkName(prototype), value)
    }

    private fun linkName(prototype: Entity): String = prototype.toXd<XdCustomFieldPrototype>().id
}
