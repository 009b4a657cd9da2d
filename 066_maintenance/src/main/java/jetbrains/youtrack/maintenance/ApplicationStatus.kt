/*
 * Records when this bean is constructed and reports the milliseconds elapsed since then as uptime,
 * recomputed on every read.
 */
package jetbrains.youtrack.maintenance

import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter

import org.springframework.stereotype.Component

@Component
class ApplicationStatus : AppLifecycleListenerAdapter() {
    val startTime = System.currentTimeMillis()
    val uptime: Long get() = System.currentTimeMillis() - startTime
}
