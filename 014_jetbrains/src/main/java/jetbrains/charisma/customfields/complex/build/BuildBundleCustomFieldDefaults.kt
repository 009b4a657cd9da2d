/*
 * Defaults holder for build fields: a directed link to one build bundle and a directed list of the
 * bundle's elements used as default values.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.defaults.BundleCustomFieldDefaults
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many

open class BuildBundleCustomFieldDefaults : BundleCustomFieldDefaults<BuildBundle, BuildBundleElement>() {

    /**
     * Nullable, so defaults may name no bundle.
     */
    override var bundle: BuildBundle? by directed(BuildBundle::class)
        .resource(BundleCustomFieldDefaults.getBaseBundleSubResource())

    override var defaultValues: Collection<BuildBundleElement> by directed_many(BuildBundleElement::class)
}
