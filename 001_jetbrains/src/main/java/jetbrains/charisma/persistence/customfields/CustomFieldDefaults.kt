/*
 * Wraps a stored defaults entity of a custom field and maps its empty-value settings onto the
 * stored properties canHaveNullValue and nullValueText. Access and update rights come from the
 * parent custom field, which is reached through the prototype link. updateFrom copies both
 * settings from another entity.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

val DEFAULTS_PARENT_LINK = "prototype"

open class CustomFieldDefaults(
        @JsonIgnore val fieldType : CustomFieldType<*, *>? = null
) : MpsDatabaseEntity(), Secured {

    /**
     * Gets the persistent class from the store's cache; the cast fails unless the entity's store
     * is a TransientEntityStoreImpl.
     */
    override val mpsClass get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(CustomFieldDefaultsImpl::class.java) as CustomFieldDefaultsImpl

    var canBeEmpty : Boolean by boolean().by("canHaveNullValue")

    var emptyFieldText: String? by string().by("nullValueText")

    /**
     * The !! throws if the entity has no prototype link, so canAccess and canUpdate both need that
     * link to exist.
     */
    open val parent : CustomField
        get() = XodusDatabase.wrap(CustomField::class.java, entity.getLink(DEFAULTS_PARENT_LINK)!!)

    override fun updateFrom(that: Entity) {
        apply(that, CustomFieldDefaults::canBeEmpty)
        apply(that, CustomFieldDefaults::emptyFieldText)
    }

    /**
     * Resets only the emptiness flag; emptyFieldText keeps its current value.
     */
    open fun clear() {
        canBeEmpty = true
    }

    override fun canAccess() = parent.canAccess()

    open override fun canUpdate() = parent.canUpdate()
}
