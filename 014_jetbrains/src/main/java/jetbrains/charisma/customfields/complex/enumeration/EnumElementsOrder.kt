/*
 * Sort order for enum bundle elements, optionally bound to a bundle. The leading and moved
 * overrides only return the base values.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BundleSortOrder
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle

open class EnumElementsOrder(bundle: XdEnumFieldsBundle? = null) : BundleSortOrder<EnumBundleElement>(bundle) {
    override val leading: EnumBundleElement?
        get() = super.leading
    override val moved: EnumBundleElement?
        get() = super.moved
}
