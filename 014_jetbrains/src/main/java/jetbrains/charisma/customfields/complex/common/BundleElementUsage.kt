package jetbrains.charisma.customfields.complex.common

import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider

/**
 * One place where a bundle element (value) is in use. Removing the usage detaches the value from
 * that place; BundleElement.doRemoveBundleElement removes all usages before the element itself.
 * Subclasses give the id of the place and the access rules.
 */
abstract class BundleElementUsage(open val value: BundleElement? = null) : DelegateProvider<BundleElementUsage>(), Secured {
    abstract fun remove()
}
