/*
 * Top-level getters that fetch the single- and multi-version field type beans from the Spring
 * service locator on each access and cast them.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.springframework.configuration.runtime.ServiceLocator

val singleVersionFieldType: SingleVersionFieldType get() = ServiceLocator.getBean("singleVersionFieldType") as SingleVersionFieldType

val multiVersionFieldType: MultiVersionFieldType get() = ServiceLocator.getBean("multiVersionFieldType") as MultiVersionFieldType
