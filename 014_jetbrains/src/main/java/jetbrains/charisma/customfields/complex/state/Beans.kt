/*
 * Looks up the Spring bean named "stateFieldType" on every read and casts it to
 * SingleStateFieldType.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.springframework.configuration.runtime.ServiceLocator

val singleStateFieldType get() = ServiceLocator.getBean("stateFieldType") as SingleStateFieldType
