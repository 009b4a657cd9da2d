/*
 * A project custom field view whose Xd entity is its underlying entity cast to
 * XdSimpleProjectCustomField; an entity of another Xd class throws.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import kotlinx.dnq.toXd

open class SimpleProjectCustomField : ProjectCustomField() {
    override val xdEntity get() = entity.toXd() as XdSimpleProjectCustomField
}
