/*
 * Exposes the single and multi user field type beans as top-level properties, looked up by name
 * from ServiceLocator on each access.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.springframework.configuration.runtime.ServiceLocator

val singleUserFieldType: SingleUserFieldType
    get() = ServiceLocator.getBean("singleUserFieldType") as SingleUserFieldType

val multiUserFieldType: MultiUserFieldType
    get() = ServiceLocator.getBean("multiUserFieldType") as MultiUserFieldType
