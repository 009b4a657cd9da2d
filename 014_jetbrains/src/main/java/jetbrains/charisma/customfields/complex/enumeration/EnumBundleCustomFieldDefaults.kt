/*
 * Defaults for a custom field backed by an enum bundle: a one-way link to the bundle, served
 * through the base bundle sub-resource, and a one-way collection of default elements.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.defaults.BundleCustomFieldDefaults
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many

open class EnumBundleCustomFieldDefaults : BundleCustomFieldDefaults<EnumBundle, EnumBundleElement>() {

    override var bundle: EnumBundle? by directed(EnumBundle::class)
            .resource(getBaseBundleSubResource())

    override var defaultValues: Collection<EnumBundleElement> by directed_many(EnumBundleElement::class)
}
