/*
 * Fetches the single-value and multi-value enum field type beans from the service locator on every
 * access and casts them.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.springframework.configuration.runtime.ServiceLocator

val singleEnumFieldType: SingleEnumFieldType get() = ServiceLocator.getBean("singleEnumFieldType") as SingleEnumFieldType

val multiEnumFieldType: MultiEnumFieldType get() = ServiceLocator.getBean("multiEnumFieldType") as MultiEnumFieldType
