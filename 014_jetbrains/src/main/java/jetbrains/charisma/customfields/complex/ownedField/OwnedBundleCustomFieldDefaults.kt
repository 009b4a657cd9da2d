/*
 * Default-value settings for an owned-field custom field: a one-way link to its OwnedBundle,
 * served through the base bundle sub-resource, and a one-way list of default OwnedBundleElement
 * values.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.defaults.BundleCustomFieldDefaults
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many

open class OwnedBundleCustomFieldDefaults : BundleCustomFieldDefaults<OwnedBundle, OwnedBundleElement>() {
    override var bundle by directed(OwnedBundle::class)
            .resource(getBaseBundleSubResource())

    override var defaultValues by directed_many(OwnedBundleElement::class)
}
