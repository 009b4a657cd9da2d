/*
 * Exposes the "quartzScheduler" bean from the service locator as a typed property.
 */
package jetbrains.charisma.scheduling

import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.quartz.Scheduler

val quartzScheduler: Scheduler get() = ServiceLocator.getBean("quartzScheduler") as Scheduler
