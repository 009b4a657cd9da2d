/*
 * Looks up the single- and multi-value group field type beans from the service locator on every
 * property read.
 */
package jetbrains.charisma.customfields.complex.group

import jetbrains.springframework.configuration.runtime.ServiceLocator

val singleGroupFieldType: SingleGroupFieldType
    get() = ServiceLocator.getBean("singleGroupFieldType") as SingleGroupFieldType

val multiGroupFieldType: MultiGroupFieldType
    get() = ServiceLocator.getBean("multiGroupFieldType") as MultiGroupFieldType
