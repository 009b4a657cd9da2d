/*
 * Gives each logical process running inside one JVM its own map of values keyed by Key objects.
 * The map is held in an InheritableThreadLocal, so a thread picks up the context of the thread
 * that created it. Values are built lazily from each key's default. A child context starts with
 * its parent's entries, and runInContext switches the current thread to another context for the
 * length of one action.
 */
package com.jetbrains.launcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessContext {
  @NotNull
  private static final InheritableThreadLocal<ProcessContext> myProcessContext = new InheritableThreadLocal<ProcessContext>() {
    @Override
    protected ProcessContext initialValue() {
      return new ProcessContext(null);
    }
  };
  @NotNull
  private final ConcurrentMap<Key, Object> myValues = new ConcurrentHashMap<Key, Object>();


  /**
   * putAll copies only the map entries, so parent and child share the value objects but can later
   * rebind keys on their own.
   */
  private ProcessContext(@Nullable ProcessContext parentContext) {
    if (parentContext != null) {
      synchronized (parentContext.myValues) {
        myValues.putAll(parentContext.myValues);
      }
    }
  }

  public static void initChildContext(@NotNull ProcessContext parentContext) {
    set(new ProcessContext(parentContext));
  }

  @NotNull
  public static ProcessContext get() {
    return myProcessContext.get();
  }

  public void runInContext(@NotNull Runnable action) {
    ProcessContext oldContext = get();
    // The finally block restores the previous context even when the action throws, so the thread
    // never stays bound to a borrowed context.
    try {
      set(this);
      action.run();
    }
    finally {
      set(oldContext);
    }
  }

  private static void set(@NotNull ProcessContext context) {
    myProcessContext.set(context);
  }

  @NotNull
  public <T> T  getOrCreateValue(@NotNull Key<T> key) {
    // This first read takes no lock; the second check inside the lock stops two racing threads
    // from each creating and storing a separate default.
    T value = getValue(key);
    if (value != null) {
      return value;
    }

    synchronized (myValues) {
      value = getValue(key);
      if (value == null) {
        value = createValue(key);
      }
    }
    return value;
  }

  @Nullable
  public <T> T getValue(@NotNull  Key<T> key) {
    //noinspection unchecked
    return (T)myValues.get(key);
  }

  @NotNull
  public <T> T createValue(@NotNull Key<T> key) {
    synchronized (myValues) {
      // This replaces any value already stored under the key, so callers that want to keep
      // existing values should go through getOrCreateValue.
      T value = key.createDefaultValue();
      myValues.put(key, value);
      return value;
    }
  }

  public <T> void setValue(@NotNull Key<T> key, @NotNull T value) {
    synchronized (myValues) {
      myValues.put(key, value);
    }
  }

  public void clear() {
    synchronized (myValues) {
      myValues.clear();
    }
  }

  public interface Key<T> {
    @NotNull
    T createDefaultValue();
  }
}
