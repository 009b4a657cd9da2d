/*
 * Builds a process executor that runs a given bundle command in a given bundle home.
 */
package com.jetbrains.bundle.jar.bundle.command.executor;

import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.service.util.cmd.ProcessExecutor;

import java.nio.file.Path;

public interface BundleCommandExecutorFactory {
    ProcessExecutor create(Path bundleHome, BundleCommand command);
}
