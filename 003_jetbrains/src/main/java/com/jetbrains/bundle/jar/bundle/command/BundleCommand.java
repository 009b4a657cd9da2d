/*
 * Describes a command run against a bundle home, exposing its command line and whether a
 * stop-on-exit hook is needed.
 */
package com.jetbrains.bundle.jar.bundle.command;

import com.jetbrains.service.util.cmd.ExecutionResult;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BundleCommand {
    ExecutionResult execute(@NotNull Path bundleHome);

    List<String> getCommandLine();

    boolean isStopShutdownHookRequired();
}
