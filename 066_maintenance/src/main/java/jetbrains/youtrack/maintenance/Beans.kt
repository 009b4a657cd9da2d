package jetbrains.youtrack.maintenance

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Since when the application runs (bean "applicationStatus").
 */
val applicationStatus: ApplicationStatus
    get() = ServiceLocator.getBean("applicationStatus") as ApplicationStatus
