package jetbrains.charisma.customfields.complex.common

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.nullableDelegate

/**
 * Body of a bundleElementReplacer request: oldElement is merged into newElement, which then takes
 * its place wherever it was used.
 */
open class ReplaceTask : DelegateProvider<ReplaceTask>() {

    override val id: String
        get() = StringBuilder().append(oldElement?.id ?: "").append(newElement?.id ?: "").toString()

    var oldElement: BundleElement? by nullableDelegate()
    var newElement: BundleElement? by nullableDelegate()
}
