/*
 * Exposes the bean named draftStatisticsService, looked up again from the ServiceLocator on every
 * read.
 */
package jetbrains.charisma.statistics

import jetbrains.springframework.configuration.runtime.ServiceLocator

val draftStatisticsService: DraftStatisticsService
    get() = ServiceLocator.getBean("draftStatisticsService") as DraftStatisticsService
