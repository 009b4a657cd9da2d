/*
 * Clears the logging MDC and then tags later log lines with username "init".
 */
@file:JvmName("SpringInitializerKt")

package jetbrains.youtrack.gaprest

import org.slf4j.MDC

val startInitLogging = {
    MDC.clear()
    MDC.put("username", "init")
}
