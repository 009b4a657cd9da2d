package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.exceptions.StartupException;

import org.jetbrains.annotations.NotNull;

/**
 * What the launcher calls on an application (a service named by application-class in its
 * service.properties). The class needs a public no-argument constructor.
 * <ul>
 * <li>configure: persists the new properties (run by the configure command, in the launcher);</li>
 * <li>start: starts the application (in the application process started by run);</li>
 * <li>getStatus: current state;</li>
 * <li>shutdown: stops it and returns the exit code of the application process.</li>
 * </ul>
 */
public abstract class ApplicationFacadeAdapter {
  public abstract void configure(@NotNull ConfiguringContext context) throws ConfiguringException;

  public abstract void start(@NotNull StartupContext context) throws StartupException;

  @NotNull
  public abstract StatusDescriptor getStatus(@NotNull StatusContext context);

  @NotNull
  public abstract AppExitCode shutdown(@NotNull ShutdownContext context);
}
