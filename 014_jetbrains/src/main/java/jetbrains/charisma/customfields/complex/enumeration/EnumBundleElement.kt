/*
 * One enum bundle element, read as an XdEnumField. Its bundle is the read-only back side of
 * EnumBundle.values.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.LocalizableBundleElement
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.youtrack.gaprest.db.helpers.bidir_from_many
import kotlinx.dnq.toXd

open class EnumBundleElement : LocalizableBundleElement() {
    override val xdEntity: XdEnumField get() = entity.toXd()

    override val bundle: EnumBundle? by bidir_from_many(EnumBundle::values)
}
