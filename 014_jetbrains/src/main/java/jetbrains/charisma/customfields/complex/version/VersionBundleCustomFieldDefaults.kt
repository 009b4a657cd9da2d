/*
 * Binds the defaults of a version-bundle custom field to stored data: a directed link to the
 * bundle, exposed as the base bundle sub-resource, and a directed many-link that holds the default
 * version elements.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.defaults.BundleCustomFieldDefaults
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many

class VersionBundleCustomFieldDefaults : BundleCustomFieldDefaults<VersionBundle, VersionBundleElement>() {
    override var bundle: VersionBundle? by directed(VersionBundle::class).resource(getBaseBundleSubResource())
    override var defaultValues: Collection<VersionBundleElement> by directed_many(VersionBundleElement::class)
}
