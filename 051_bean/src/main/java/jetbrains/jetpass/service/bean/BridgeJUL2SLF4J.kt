/*
 * Routes java.util.logging output to SLF4J, removing the root JUL handlers first.
 */
package jetbrains.jetpass.service.bean

import org.slf4j.bridge.SLF4JBridgeHandler

object BridgeJUL2SLF4J {
    fun install() {
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
