/*
 * Runs bundle commands through the single platform script in the bundle's bin directory, and can
 * add a JVM shutdown hook that stops the bundle. The script is located when the executor is built,
 * and its path relative to the bundle home is passed to DefaultProcessExecutor along with the
 * command line and an empty list.
 */
package com.jetbrains.bundle.jar.bundle.command.executor;

import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.bundle.jar.bundle.command.impl.BundleStop;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.cmd.DefaultProcessExecutor;
import com.jetbrains.service.util.cmd.ProcessExecutor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class SimpleBundleCommandExecutorFactory implements BundleCommandExecutorFactory {
    @Override
    public ProcessExecutor create(@NotNull final Path bundleHome, BundleCommand command) {
        return new BundleCommandProcessExecutor(bundleHome, command);
    }

    static class BundleCommandProcessExecutor extends DefaultProcessExecutor {
        private final BundleCommand command;

        BundleCommandProcessExecutor(@NotNull Path bundleHome, @NotNull BundleCommand command) {
            // Resolving the script here means a bundle without exactly one matching script fails
            // at construction, before any process starts.
            super(getRelativeScriptName(bundleHome).toString(), bundleHome, command.getCommandLine(), Collections.<String>emptyList());

            this.command = command;
        }

        @Override
        @NotNull
        public Process start() throws IOException {
            // When the command asks for it, a hook is registered before the process starts; at JVM
            // exit it runs a BundleStop with no arguments against the work directory. Each call to
            // start adds another hook.
            if (command.isStopShutdownHookRequired()) {
                Thread shutdownHook = new Thread("Application Destroyer") {
                    @Override
                    public void run() {
                        new BundleStop(Collections.<String>emptyList()).execute(getWorkDirectory());
                    }
                };
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }
            return super.start();
        }

        @NotNull
        private static Path getRelativeScriptName(@NotNull Path bundleHome) {
            File[] scriptFiles = bundleHome.resolve("bin").toFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Accepts names ending in .bat on Windows and .sh elsewhere.
                    return name.endsWith(SystemUtil.isWindows() ? ".bat" : ".sh");
                }
            });
            // listFiles returns null when bin is missing, is not a directory, or cannot be read.
            if (scriptFiles == null || scriptFiles.length == 0) {
                throw new IllegalStateException("Unable to find executable bundle script under " + bundleHome.resolve("bin"));
            }
            // Exactly one script must match, otherwise there would be no single script to choose.
            if (scriptFiles.length > 1) {
                throw new IllegalStateException("Several executable script under " + bundleHome.resolve("bin"));
            }
            // The path is relative to the home, so a home /opt/b holding /opt/b/bin/run.sh gives
            // bin/run.sh.
            return bundleHome.relativize(scriptFiles[0].toPath());
        }
    }
}
