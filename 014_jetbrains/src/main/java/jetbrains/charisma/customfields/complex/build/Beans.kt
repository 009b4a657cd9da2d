/*
 * Top-level accessors that fetch the single-value and multi-value build field type beans by name
 * from the service locator, with a fresh lookup on each read.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.springframework.configuration.runtime.ServiceLocator

val singleBuildFieldType: SingleBuildFieldType
    get() = ServiceLocator.getBean("singleBuildFieldType") as SingleBuildFieldType

val multiBuildFieldType: MultiBuildFieldType
    get() = ServiceLocator.getBean("multiBuildFieldType") as MultiBuildFieldType
