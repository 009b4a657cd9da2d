/*
 * Marker for status calls; adds nothing to the application context.
 */
package com.jetbrains.launcher.contexts;

public interface StatusContext extends ApplicationContext {
}
