/*
 * A single build in a bundle: it points back to its owning bundle, carries an optional assemble
 * date and a read-only link computed on demand.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.plugin.buildSupport
import jetbrains.charisma.main.long_nullable
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.helpers.bidir_from_many
import kotlinx.dnq.toXd

open class BuildBundleElement : BundleElement() {
    override val xdEntity: XdBuild
        get() = entity.toXd<XdBuild>()

    /**
     * Read-only inverse of BuildBundle.values, so an element's bundle changes only through the
     * bundle's list.
     */
    override val bundle: BuildBundle? by bidir_from_many(BuildBundle::values)

    var assembleDate: Long? by long_nullable()

    /**
     * Computed by buildSupport from the raw entity on every read and never stored, so it may be
     * null.
     */
    val buildLink: String? by readOnlyDelegate {
        buildSupport.getBuildLink(entity)
    }

    /**
     * The base fields are applied first; only assembleDate is then taken from that, and buildLink
     * is left alone.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, BuildBundleElement::assembleDate)
    }
}
