package com.jetbrains.service.util.logging;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Routes java.util.logging records to slf4j, so that libraries logging through JUL end up in the
 * same log as the rest of the process.
 */
public class JavaUtilLoggingToSlf4jBridge {
  /**
   * Replaces the handlers of the JUL root logger with the slf4j bridge. Calling it again is a no-op,
   * so both the bundle and each service may call it in one JVM.
   */
  public static synchronized void install() {
    if (SLF4JBridgeHandler.isInstalled()) {
      return;
    }
    // Without this, JUL's own console handler would print every record a second time.
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    SLF4JBridgeHandler.install();
  }
}
