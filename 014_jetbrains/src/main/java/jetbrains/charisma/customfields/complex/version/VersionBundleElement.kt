/*
 * Wraps a stored project version as a bundle element, adding a nullable release date and released
 * and archived flags to the common element data.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.main.long_nullable
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.helpers.bidir_from_many
import kotlinx.dnq.toXd

class VersionBundleElement : BundleElement() {

    /**
     * Read-only here; the owning bundle is resolved as the inverse of the bundle's values link, so
     * membership is changed from the bundle side.
     */
    override val bundle: VersionBundle? by bidir_from_many(VersionBundle::values)

    override val xdEntity: XdProjectVersion
        get() = entity.toXd()

    var releaseDate: Long? by long_nullable()

    var released: Boolean by boolean()

    var archived: Boolean by boolean()

    /**
     * Copies the base element fields first, then release date, released and archived from that
     * entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, VersionBundleElement::releaseDate)
        apply(that, VersionBundleElement::released)
        apply(that, VersionBundleElement::archived)
    }
}
