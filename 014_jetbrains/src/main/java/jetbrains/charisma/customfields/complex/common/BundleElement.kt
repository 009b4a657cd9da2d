/*
 * Models one value of a custom-field bundle as a stored entity, with its name, description,
 * ordinal and color exposed as resource properties. Access and update rights come from the owning
 * bundle. Usages are gathered from the usages provider service. Removal happens in two steps:
 * removeBundleElement queues a job, and the job runs doRemoveBundleElement.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.build.BuildBundleElement
import jetbrains.charisma.customfields.complex.enumeration.EnumBundleElement
import jetbrains.charisma.customfields.complex.ownedField.OwnedBundleElement
import jetbrains.charisma.customfields.complex.state.StateBundleElement
import jetbrains.charisma.customfields.complex.version.VersionBundleElement
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.FieldColorDelegate
import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.assertReadOnly
import kotlinx.dnq.toXd

abstract class BundleElement: XdDatabaseEntity(), Secured {
    var name: String? by string()
    var description: String? by string()
    var ordinal: Int by integer()
    /**
     * Color is stored through FieldColorDelegate under the colorIndex property, not as a plain
     * value.
     */
    var color: FieldStyle by delegate { FieldColorDelegate<BundleElement>("colorIndex") }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, BundleElement::name)
        apply(that, BundleElement::description)
        apply(that, BundleElement::ordinal)
        // The callback calls save on the color after it is applied, so a color change from the
        // incoming resource is stored.
        apply(that, BundleElement::color, {
            it.color.save()
        })
    }

    /**
     * Collected from every analyzer by the usages provider, then passed through the child security
     * filter.
     */
    open val usages: Iterable<BundleElementUsage> by readOnlyDelegate {
        getBundleElementUsagesProvider().getBundleElementUsages(this)
    }.resource(IterableValueResourceFactory()).filter(childSecurityFilter())

    /**
     * Null by default; with no bundle, canAccess and canUpdate both return true.
     */
    open val bundle: Bundle<out BundleElement>? = null

    override fun canAccess(): Boolean {
        return bundle?.canAccess() ?: true
    }

    override fun canUpdate(): Boolean {
        return bundle?.canUpdate() ?: true
    }

    override val xdEntity: XdField
        get() = entity.toXd()

    open fun getHasRunningJob(): Boolean {
        val entity = entity
        return userActionJobContainer.hasNotFinishedJobForEntity(entity)
    }

    /**
     * Nothing is deleted here. A silent transactional job is queued for the logged-in user and
     * bound to this entity, so getHasRunningJob can report it until the job finishes.
     */
    fun removeBundleElement() {
        assertReadOnly()

        userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(loggedInUser,
                Runnable { this.doRemoveBundleElement() },
                "Remove custom field bundle value",
                entity)
    }

    /**
     * Usages are removed and flushed first, so the element is still present while its usages are
     * removed; the second flush writes the deletion.
     */
    fun doRemoveBundleElement() {
        for (usage in usages) {
            usage.remove()
        }
        flush()
        xdEntity.remove()
        flush()
    }

    companion object {
        /**
         * The subclass is chosen from the store entity's type name; any other type throws
         * IllegalArgumentException with a localized message.
         */
        fun wrap(entity: Entity): BundleElement {
            return when (entity.type) {
                "EnumField" -> XodusDatabase.wrap(EnumBundleElement::class, entity)
                "Build" -> XodusDatabase.wrap(BuildBundleElement::class, entity)
                "State" -> XodusDatabase.wrap(StateBundleElement::class, entity)
                "ProjectVersion" -> XodusDatabase.wrap(VersionBundleElement::class, entity)
                "OwnedField" -> XodusDatabase.wrap(OwnedBundleElement::class, entity)
                else -> throw IllegalArgumentException(Localization.unrecognizedBundleElementType(entity.type))
            }
        }
    }

}
