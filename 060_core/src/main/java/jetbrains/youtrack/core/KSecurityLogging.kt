package jetbrains.youtrack.core

import mu.KLogger
import mu.KLogging
import mu.KotlinLogging

/**
 * KLogging for companion objects whose class also writes to the security log (the "security"
 * logger the legacy classes use): logger is the class's own, securityLogger the security log.
 */
open class KSecurityLogging : KLogging() {
    val securityLogger: KLogger = KotlinLogging.logger("security")
}
