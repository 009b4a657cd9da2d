package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.BundlesResourcePluginWithMapping

abstract class BaseBundlesResourcePluginWithMapping : BundlesResourcePluginWithMapping {
    override fun doGetResource(): Any {
        // Unchecked casts: the first class in the mapping must be the field bundle type and the
        // second the bundle type.
        @Suppress("UNCHECKED_CAST")
        return BundlesResource(bundleMapping.first as Class<XdFieldBundle<Bundle<BundleElement>>>,
            bundleMapping.second as Class<XdBundle<BundleElement>>)
    }
}
