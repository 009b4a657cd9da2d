/*
 * Runs a launcher process or an application process inside a context made of the logger repository
 * and the process context. Loading the class initializes the logger repository selector once,
 * before any run. A launcher run tears the context down in a finally block, whether run returns or
 * throws. An application run instead registers its teardown as a Destroyer step, so the context
 * stays alive after the method returns, until Destroyer runs its steps.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.log.LoggerRepositorySelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Initializer
{
  static
  {
    LoggerRepositorySelector.init();
  }

  public interface LauncherProcess
  {
    @NotNull
    LauncherExitCode run();
  }

  public interface ApplicationProcess
  {
    @Nullable
    AppExitCode run();
  }

  public static @NotNull LauncherExitCode runWithContext(@NotNull LauncherProcess launcherProcess)
  {
    initContext();
    try
    {
      return launcherProcess.run();
    }
    finally
    {
      // Destroyer steps run before the repository is shut down and the context is cleared, so
      // steps registered during the run execute while logging is still set up.
      destroyContext();
    }
  }

  public static @Nullable AppExitCode runWithContext(@NotNull ApplicationProcess appStartProcess)
  {
    initContext();
    Destroyer.get().addStep(new Runnable() {
      @Override
      public void run()
      {
        doDestroyContext();
      }
    });
    // No finally block here, so an exception from run leaves the context in place until the
    // Destroyer step executes.
    return appStartProcess.run();
  }

  private static void initContext()
  {
    LoggerRepositorySelector.INSTANCE.initRepository();
  }

  private static void destroyContext()
  {
    Destroyer.get().destroy();
    doDestroyContext();
  }

  private static void doDestroyContext()
  {
    LoggerRepositorySelector.INSTANCE.shutdownRepository();
    ProcessContext.get().clear();
  }
}
