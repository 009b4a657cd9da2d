/*
 * Adapts the launcher's application lifecycle to a JettyServiceBase that a subclass supplies. Each
 * launcher callback (configure, start, getStatus, shutdown) is forwarded to that one delegate, and
 * the launcher contexts are wrapped in adapter objects before they are passed on.
 */
package com.jetbrains.service.jetty;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.ApplicationFacadeAdapter;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.context.impl.ConfiguringContextAdapter;
import com.jetbrains.service.jetty.context.impl.StartupContextAdapter;

import org.jetbrains.annotations.NotNull;

public abstract class JetLauncherJettyService extends ApplicationFacadeAdapter {
  private final JettyServiceBase myDelegate;

  /**
   * The delegate is built here by calling an overridable method from the constructor, so the
   * subclass's createJettyService runs before that subclass's own field initializers have
   * executed.
   */
  public JetLauncherJettyService() {
    myDelegate = createJettyService();
  }

  protected abstract JettyServiceBase createJettyService();

  @Override
  public void configure(@NotNull ConfiguringContext context) throws ConfiguringException {
    myDelegate.configure(createConfiguringContextProvider(context));
  }

  @Override
  public void start(@NotNull StartupContext context) throws StartupException {
    myDelegate.start(createStartupContextProvider(context));
  }

  @NotNull
  @Override
  public StatusDescriptor getStatus(@NotNull StatusContext context) {
    return myDelegate.getStatus();
  }

  @NotNull
  @Override
  public AppExitCode shutdown(@NotNull ShutdownContext context) {
    // A soft shutdown maps to a non-forced stop, which gives Jetty its grace period, and a hard
    // one forces an immediate stop.
    return myDelegate.shutdown(!context.isSoft(), context.getSuggestedExitCode());
  }

  protected ConfiguringContextAdapter createConfiguringContextProvider(ConfiguringContext context) {
    return new ConfiguringContextAdapter(context);
  }

  private StartupContextAdapter createStartupContextProvider(StartupContext context) {
    return new StartupContextAdapter(context);
  }
}
