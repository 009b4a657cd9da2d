/*
 * Each access looks the named bean up through ServiceLocator and casts it to the concrete date
 * service type.
 */
package jetbrains.charisma.date

import jetbrains.springframework.configuration.runtime.ServiceLocator

val dateFormatter: DateTimeFormattersImpl
  get() = ServiceLocator.getBean("dateTimeFormatters") as DateTimeFormattersImpl

val suitableTimezones: SuitableTimezones
  get() = ServiceLocator.getBean("suitableTimezones") as SuitableTimezones
