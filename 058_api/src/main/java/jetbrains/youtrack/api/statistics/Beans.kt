package jetbrains.youtrack.api.statistics

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Returns the instance of the `StatisticsService`.
 */
val statisticsService: StatisticsService get() {
    // Looked up on every read; the cast throws if the bean has another type.
    return ServiceLocator.getBean("statService") as StatisticsService
}
