package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.BundlesResourcePluginWithMapping

abstract class BaseBundlesResourcePluginWithMapping : BundlesResourcePluginWithMapping {
    override fun doGetResource(): Any {
        // The first class in the mapping is the persistent bundle class, the second its wrapper.
        return BundlesResource(bundleMapping.first, bundleMapping.second)
    }
}
