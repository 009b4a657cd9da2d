/*
 * Each property fetches its Spring bean from ServiceLocator on every read, with nothing cached;
 * the cast throws ClassCastException if the named bean has another type.
 */
package jetbrains.youtrack.maintenance.jmx

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.jmx.export.MBeanExporter

val mbeanExporter: MBeanExporter
    get() = ServiceLocator.getBean("mbeanExporter") as MBeanExporter

val sessionsCreated: AtomicInteger
    get() = ServiceLocator.getBean("sessionsCreated") as AtomicInteger

val sessionsDestroyed: AtomicInteger
    get() = ServiceLocator.getBean("sessionsDestroyed") as AtomicInteger
