/*
 * Runs bundle commands through an embedded launcher, which is created once for the bundle home
 * given to the constructor, instead of through a bundle script.
 */
package com.jetbrains.bundle.jar.bundle.command.executor;

import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.launcher.EmbeddedLauncher;
import com.jetbrains.service.util.cmd.ProcessExecutor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EmbeddedLauncherBundleCommandExecutorFactory implements BundleCommandExecutorFactory {
    private final EmbeddedLauncher myEmbeddedLauncher;

    /**
     * Package-private, so instances come from within this package, such as
     * AbstractBundleCommandExecutorFactory, which passes one bundle home per instance.
     */
    EmbeddedLauncherBundleCommandExecutorFactory(@NotNull Path bundleHome) {
        this.myEmbeddedLauncher = EmbeddedLauncher.create(bundleHome.toFile());
    }

    @Override
    public ProcessExecutor create(@NotNull final Path bundleHome, final BundleCommand command) {
        // The returned executor reads the command line from the command on each call rather than
        // holding its own list. It uses the bundleHome argument only as its reported work
        // directory, while the launcher stays bound to the constructor's home.
        return new ProcessExecutor() {

            @Override
            public List<String> getCommandLine() {
                return command.getCommandLine();
            }

            @Override
            @NotNull
            public Process start() throws IOException {
                return EmbeddedLauncherBundleCommandExecutorFactory.this.myEmbeddedLauncher.process(command.getCommandLine()).start();
            }

            @Override
            public Path getWorkDirectory() {
                return bundleHome;
            }
        };
    }
}
