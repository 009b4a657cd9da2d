/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class InvalidLauncherException extends RuntimeException {
    public InvalidLauncherException(@NotNull final String message) {
        super(message);
    }

    public InvalidLauncherException(@NotNull final String message, @NotNull final Throwable e) {
        super(message, e);
    }
}
