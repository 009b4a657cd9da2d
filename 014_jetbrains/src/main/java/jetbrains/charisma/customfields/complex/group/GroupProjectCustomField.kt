/*
 * Project custom field for group fields, adding a default-values collection stored through the
 * group child link.
 */
package jetbrains.charisma.customfields.complex.group

import kotlin.reflect.KProperty1
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.childLinkGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import kotlinx.dnq.toXd

open class GroupProjectCustomField : ProjectCustomField() {

    override val xdEntity: XdGroupProjectCustomField
        get() = entity.toXd()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // Resolves each incoming default group through UserGroup.find before applying the
        // collection.
        applyCollection(that, GroupProjectCustomField::defaultValues as KProperty1<GroupProjectCustomField, MutableCollection<UserGroup>>) { it.defaultValues.map { group -> UserGroup.find(group) } }
        // A new field that disallows empty values yet ends up with no defaults is switched to
        // allow them; existing fields keep their setting.
        if (entity.isNew && !canBeEmpty && defaultValues.isEmpty()) {
            canBeEmpty = true
        }
    }

    open var defaultValues: Collection<UserGroup> by directed_many(UserGroup::class).resource(childLinkGroup)
}
