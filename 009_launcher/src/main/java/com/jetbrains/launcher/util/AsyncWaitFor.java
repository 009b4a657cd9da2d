/*
 * A daemon thread that waits until a subclass condition holds and then runs the subclass action,
 * unless it is cancelled first. The constructor registers a Destroyer step that cancels the wait,
 * and run removes that step in every outcome, so destruction ends a pending wait early. Timeouts
 * and interrupts end the thread quietly without running the action.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.JLThread;

import org.jetbrains.annotations.NotNull;

public abstract class AsyncWaitFor extends JLThread {
  @NotNull
  private final DestroyerStep myDestroyerStep;
  /**
   * Volatile because cancel is called from other threads, such as the Destroyer step, while this
   * thread polls the flag.
   */
  private volatile boolean myCanceled = false;

  protected AsyncWaitFor(@NotNull String threadName) {
    super(threadName);
    setDaemon(true);
    myDestroyerStep = Destroyer.get().addStep(new Runnable() {
      @Override
      public void run() {
        cancel();
      }
    });
  }

  public final void run() {
    try {
      new WaitFor<RuntimeException>(null) {
        @Override
        protected boolean condition() {
          // The flag is tested first, so a cancelled wait ends without calling the subclass
          // condition again.
          return myCanceled || AsyncWaitFor.this.condition();
        }
      };
      // The wait ends either because the condition held or because of cancellation; the action
      // runs only in the first case.
      if (!myCanceled)
        performAction();
    } catch (TimeoutException ignore) {
    } catch (InterruptedException ignore) {
    } finally {
      myDestroyerStep.remove();
    }
  }

  public void cancel() {
    myCanceled = true;
  }

  protected abstract boolean condition();

  protected abstract void performAction();
}
