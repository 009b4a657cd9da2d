package jetbrains.charisma.customfields.complex.common

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Resolved from the Spring context on every access, not cached.
 */
val mergeFieldBundleHandlers: MergeFieldBundleHandlers get() = ServiceLocator.getBean("mergeFieldBundleHandlers") as MergeFieldBundleHandlers
