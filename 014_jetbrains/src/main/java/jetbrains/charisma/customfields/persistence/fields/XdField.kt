/*
 * A base for persistent fields that belong to a bundle. Merging two fields runs every registered
 * merge handler in a job for the logged-in user, then unlinks this field from its bundle. A field
 * without a bundle is readable only.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.common.FieldImpl
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdField(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var description by xdStringProp()
    var ordinal by xdIntProp()
    var colorIndex by  xdIntProp()
    /**
     * Deleting a bundle that still has fields linked to it fails rather than clearing this link.
     */
    var bundle: XdFieldBundle<out XdField>? by xdLink0_1( XdFieldBundle<out XdField>::children, onTargetDelete = OnDeletePolicy.FAIL)


    companion object : XdLegacyEntityType<FieldImpl, XdField>()

    open val presentation: String get() = name

    /**
     * Both fields must share a bundle, and two fields with no bundle count as equal here.
     * Otherwise an IllegalArgumentException is thrown before any job is created.
     */
    fun merge(another: XdField, afterMerge: (XdField) -> Unit = {}) {
        if (bundle != another.bundle) {
            throw IllegalArgumentException("Can't merge two fields from different bundles")
        }
        userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
            loggedInUser,
            Runnable {
                mergeFieldHandlers.handlers.forEach {
                    it.handleFieldMerge(this, another)
                    // Changes are flushed after each handler rather than once at the end.
                    flush()
                }
                remove()
                afterMerge(this)
            },
            "Merge two fields",
            this.entity, another.entity
        )
    }

    /**
     * Removal only unlinks the bundle and leaves the entity itself in place.
     */
    fun remove() {
        bundle = null
    }

    // A field without a bundle is only readable
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()) =
        bundle?.isAccessible(operation, user) ?: (Operation.READ == operation)
}
