/*
 * Adds a project custom field whose extra data is a set of default user groups. The set is stored
 * under the "defaultValues" link, and the link is cleared when either side is deleted. Cloning
 * copies that set onto the copy. The companion factory runs the base initialization before the
 * caller's initializer.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.group.GroupProjectCustomFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.xdLink0_N

open class XdGroupProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {

    val defaultGroups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup, dbPropertyName = "defaultValues", onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Gets the copy from the base class, then replaces its default groups with this field's
     * groups. Clearing first makes sure the copy ends up with exactly the source's groups and
     * nothing that super.clone may have left.
     */
    override fun clone(prototype: XdCustomFieldPrototype): XdProjectCustomField {
        val clone = super.clone(prototype) as XdGroupProjectCustomField
        clone.defaultGroups.clear()
        clone.defaultGroups.addAll(defaultGroups)
        return clone
    }

    companion object : XdLegacyEntityType<GroupProjectCustomFieldImpl, XdGroupProjectCustomField>() {
        fun new(prototype: XdCustomFieldPrototype, project: XdProject, init: (XdGroupProjectCustomField.() -> Unit)? = null): XdGroupProjectCustomField {
            // The base init(prototype, project) runs first, so a caller's initializer can
            // overwrite what it set up.
            return new {
                this.init(prototype, project)
                init?.invoke(this)
            }
        }
    }
}
