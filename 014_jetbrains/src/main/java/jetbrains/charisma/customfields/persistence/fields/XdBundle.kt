package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.persistence.XdCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.customfields.BundleImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp

/**
 * A named set of values a custom field can take; T is the type of its elements.
 */
abstract class XdBundle<out T : XdEntity>(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<BundleImpl<Entity>, XdBundle<*>>()

    var name by xdRequiredStringProp()

    /**
     * The element of this bundle with the given name, or null when there is none.
     */
    fun findElement(name: String): T? = mpsType.findElementByName(name, entity)?.toXd()

    /**
     * Reading needs read access to the bundle; any other operation needs the right to edit it.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean =
            if (operation == Operation.READ) mpsType.isReadAccessible(user.entity, entity)
            else mpsType.isEditable(user.entity, entity)

    /**
     * The defaults of custom fields that use this bundle.
     */
    val fieldDefaultUsages: XdQuery<XdEntity> get() = mpsType.getDefaultsUsages(entity).asQuery(XdCustomFieldDefaults)

    /**
     * The project custom fields that use this bundle.
     */
    val projectFieldUsages: XdQuery<XdEntity> get() = mpsType.getUsagesInProjectFields(entity).asQuery(XdProjectCustomField)

    /**
     * Moves the content of this bundle into bundle, deletes this one and returns the bundle that
     * now holds everything.
     */
    abstract fun mergeTo(bundle: XdBundle<*>): XdBundle<*>
}
