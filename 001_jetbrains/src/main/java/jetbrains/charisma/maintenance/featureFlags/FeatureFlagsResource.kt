/*
 * Serves admin/featureFlags. getAll takes the provider's flags, keeps internal ones only when the
 * system property is set, and wraps each in FeatureFlag. Each element is exposed as a
 * SingleValueWithSubResources.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import javax.ws.rs.Path

@Path("admin/featureFlags")
open class FeatureFlagsResource : SequenceGetter<FeatureFlag> {
    companion object {
        // Internal flags are listed only when this system property is set
        val INCLUDE_DANGEROUS_FEATURES = java.lang.Boolean.getBoolean("jetbrains.youtrack.dangerousFeatures")
    }

    override fun getAll(): Sequence<FeatureFlag> {
        val flags = featureFlagProvider.flags.let { if (INCLUDE_DANGEROUS_FEATURES) it else it.filterNot { flag -> flag.isInternal() } }
        return flags.map { FeatureFlag(it) }.asSequence()
    }

    override fun getElementResource(element: FeatureFlag): Any = SingleValueWithSubResources(element)
}
