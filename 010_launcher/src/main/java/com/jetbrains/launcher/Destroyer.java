package com.jetbrains.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p/>
 * Tree structured destroyer. Collect actions you should run at process stop time. Actions for current process are invoked at the process stop time in specified order.
 * Actions for child processes are invoked at parent process stop.
 * <p/>
 * If process is killed by unhandled signal to JVM, actions are executed inside JVM shutdown hook thread.
 * <p/>
 * If process is stopped gracefully, actions are executed on the thread which calls destroyer.
 * <p/>
 * Actions which are added after some process in hierarchy of processes has been destroyed are executed immediately
 * if process is stopped gracefully. <i>This case is not covered if process is killed by unhandled signal</i>.
 */


public class Destroyer {
  @NotNull
  private static final ProcessContext.Key<Destroyer> DESTROYER_KEY = new ProcessContext.Key<Destroyer>() {
    @NotNull
    @Override
    public Destroyer createDefaultValue() {
      return new Destroyer(null);
    }
  };

  @NotNull
  private  final ProcessContext myProcessContext;
  @NotNull
  private final List<Destroyer> myChildren = new ArrayList<Destroyer>();
  @NotNull
  private final List<Runnable> myActions = new ArrayList<Runnable>();
  @NotNull
  private final Object myLock = new Object();

  @Nullable
  private Thread myDestroyerThread = null;

  private Destroyer(@Nullable Destroyer parentDestroyer) {
    myProcessContext = ProcessContext.get();

    if (parentDestroyer != null) {
      synchronized (parentDestroyer.myLock) {
        // A child cannot attach to a parent whose own actions have already started running.
        if (parentDestroyer.myDestroyerThread != null) throw new IllegalStateException("Parent is already destroyed");

        // Children go to the front, so destroyAll tears down the most recently created child
        // first.
        parentDestroyer.myChildren.add(0, this);
      }
    }

    final Thread shutdownHook = new JLThread("Destroyer") {
      @Override
      public void run() {
        destroyAll();
      }
    };

    Runtime.getRuntime().addShutdownHook(shutdownHook);

    // This is the first step added, so it runs last. Removing a hook from inside the running hook
    // throws, which is ignored here.
    addStep(new Runnable() {
      @Override
      public void run() {
        try {
          Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        catch (Exception ignore) {
        }
      }
    });
  }


  public static void initChildDestroyer(@NotNull Destroyer parentDestroyer) {
    ProcessContext.get().setValue(DESTROYER_KEY, new Destroyer(parentDestroyer));
  }

  @NotNull
  public static Destroyer get() {
    return  ProcessContext.get().getOrCreateValue(DESTROYER_KEY);
  }

  @NotNull
  public DestroyerStep addStep(@NotNull final Runnable action) {
    synchronized (myLock) {
      // Once destruction has started, a step added from another thread runs at once and the caller
      // then gets an exception. The destroying thread itself may still queue steps.
      if (myDestroyerThread != null && !Thread.currentThread().equals(myDestroyerThread)) {
        action.run();
        throw new IllegalStateException("Already destroyed");
      }
      // Actions are pushed to the front, so they run in reverse order of addition.
      myActions.add(0, action);
    }

    return new DestroyerStep() {
      @Override
      public void remove() {
        synchronized (myLock) {
          myActions.remove(action);
        }
      }
    };
  }

  public void destroyAll() {
    for (Destroyer child : copyAndClear(myChildren, false)) {
      child.destroyAll();
    }
    // Children are fully destroyed before this destroyer's own actions run.
    destroy();
  }

  /**
   * Serializes a graceful call against the shutdown hook thread.
   */
  public synchronized void destroy() {
    // Actions run in the context captured when this destroyer was built, not the caller's context.
    myProcessContext.runInContext(new Runnable() {
      @Override
      public void run() {
        for (Runnable action : copyAndClear(myActions, true)) {
          action.run();
        }
      }
    });
  }

  public boolean isDestroying() {
    synchronized (myLock) {
      return (myDestroyerThread != null);
    }
  }

  @NotNull
  private <T> List<T> copyAndClear(@NotNull List<T> list, boolean setDestroyerThread) {
    synchronized (myLock) {
      if (setDestroyerThread) {
        // Only the first caller gets the actions, so each action runs at most once.
        if (myDestroyerThread != null) return Collections.emptyList();
        myDestroyerThread = Thread.currentThread();
      }
      try {
        return new ArrayList<T>(list);
      }
      finally {
        list.clear();
      }
    }
  }
}
