package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Resolved from the Spring context on every access, not cached.
 */
val mergeFieldBundleHandlers: MergeFieldBundleHandlers get() = ServiceLocator.getBean("mergeFieldBundleHandlers") as MergeFieldBundleHandlers

/**
 * Moves what refers to the bundle from over to the bundle to when two field bundles are merged.
 */
interface MergeFieldBundleHandler {
    fun handleBundleMerge(from: XdFieldBundle<*>, to: XdFieldBundle<*>)
}

/**
 * Every bundle merge handler bean of the context, run in turn when two bundles are merged.
 */
@Component
class MergeFieldBundleHandlers {
    @Autowired
    lateinit var handlers: List<MergeFieldBundleHandler>
}
