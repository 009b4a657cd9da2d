/*
 * Looks up the "timeTrackingProvider" bean from ServiceLocator on each read and casts it to
 * TimeTrackingProvider.
 */
@file:JvmName("BeansKt")

package jetbrains.charisma.timeTracking

import jetbrains.springframework.configuration.runtime.ServiceLocator

val timeTrackingProvider: TimeTrackingProvider
    get() = ServiceLocator.getBean("timeTrackingProvider") as TimeTrackingProvider
