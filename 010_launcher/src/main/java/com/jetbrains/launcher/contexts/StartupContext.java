/*
 * Marker for startup calls; adds nothing to the application context.
 */
package com.jetbrains.launcher.contexts;

public interface StartupContext extends ApplicationContext {
}
