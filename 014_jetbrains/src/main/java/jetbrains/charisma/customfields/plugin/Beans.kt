/*
 * Looks up the converter registry and build decorator beans by name on every property read.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.springframework.configuration.runtime.ServiceLocator

val customFieldConverters: CustomFieldConverters
  get() = ServiceLocator.getBean("customFieldConverters") as CustomFieldConverters

val buildSupport: BuildDecorator
  get() = ServiceLocator.getBean("buildSupport") as BuildDecorator
