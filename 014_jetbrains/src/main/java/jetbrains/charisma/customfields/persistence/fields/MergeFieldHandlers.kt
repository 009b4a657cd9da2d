package jetbrains.charisma.customfields.persistence.fields

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looks up the bean named "mergeFieldHandlers" on every call. The cast fails if that bean has
 * another type.
 */
fun getMergeFieldHandlers() = ServiceLocator.getBean("mergeFieldHandlers") as MergeFieldHandlers
