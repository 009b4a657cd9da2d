/*
 * Binds a project custom field to its bundle and default values, and moves the field to another
 * bundle on request. updateBundle first resolves the given bundle from storage. It returns early
 * if that bundle is already the current one. Otherwise it checks canMoveToBundle and throws a
 * FieldException when the move is refused. After that it moves the field, flushes, and queues a
 * job that makes the field's values consistent.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KClass
import kotlinx.dnq.toXd

abstract class BaseBundleProjectCustomField<BundleType : Bundle<*>, BundleElementType : BundleElement>() :
    BundleProjectCustomField<BundleType, BundleElementType>() {
    protected abstract val type: KClass<BundleType>
    protected abstract val elementType: KClass<BundleElementType>

    override val xdEntity: XdBundleProjectCustomField
        get() = entity.toXd()

    override var bundle: BundleType? by directed(type).resource(getProjectFieldBundleSubResource())
        .filter(noopSecurityFilter())

    override var defaultValues: Collection<BundleElementType> by directed_many(elementType)
        .filter(noopSecurityFilter())

    override fun updateBundle(bundle: Bundle<*>) {
        // The incoming bundle is resolved through find, so the comparison and the move work on the
        // stored bundle's entity.
        val newBundle: XdFieldBundle<*> = ((bundle as DatabaseEntity).find() as Bundle<*>).entity.toXd()
        val bundleEntity = newBundle.entity
        // Entities are compared, so reassigning the current bundle does nothing and skips the
        // permission check.
        if (bundleEntity == this.bundle?.entity) return
        if (!xdEntity.canMoveToBundle(newBundle))
            throw FieldException(
                "bundle",
                BundleProjectCustomField::class.java,
                "cannot-move-to-selected-bundle",
                Localization.cantMoveToBundle()
            )
        xdEntity.moveToBundle(newBundle)
        // Flushing writes the move out before the consistency job is queued.
        flush()
        val me = entity
        // The job runs on behalf of the logged-in user and is tied to this field and the new
        // bundle entity. An existing job for them may be replaced instead of a second one being
        // added.
        userActionJobContainer.addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(
            loggedInUser, Runnable { xdEntity.ensureValuesConsistency() },
            "Move $me to bundle $newBundle", me, bundleEntity
        )
    }
}
