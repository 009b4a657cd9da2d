/*
 * Names threads with a prefix that is stored per process context, so that threads started under
 * different contexts can be told apart in thread dumps and logs. The prefix is looked up in
 * ProcessContext each time a thread is built or renamed, and it starts out as an empty string
 * until setPrefix stores one.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class JLThread extends Thread {
  @NotNull
  private final static ProcessContext.Key<String> PREFIX_KEY = new ProcessContext.Key<String>() {
    @NotNull
    @Override
    public String createDefaultValue() {
      return "";
    }
  };

  public JLThread(@NotNull String name) {
    super(getPrefix() + name);
  }

  public JLThread(@NotNull Runnable target, @NotNull String name) {
    super(target, getPrefix() + name);
  }

  public static void setPrefix(@NotNull String prefix) {
    ProcessContext.get().setValue(PREFIX_KEY, prefix);
    // Renames the calling thread right away so that it carries the newly stored prefix.
    final Thread currentThread = Thread.currentThread();
    setName(currentThread, currentThread.getName());
  }

  public static void setName(@NotNull Thread thread, @NotNull String name) {
    final String prefix = getPrefix();
    // A name that already starts with the prefix is kept as it is, so repeated calls never double
    // it; with prefix "p1-", both "main" and "p1-main" become "p1-main".
    thread.setName(name.startsWith(prefix) ? name : prefix + name);
  }

  @NotNull
  public static String getRawName(@NotNull String name) {
    final String prefix = getPrefix();
    // Reverses setName, so "p1-worker" gives "worker" under prefix "p1-"; a name without the
    // prefix comes back unchanged.
    return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
  }

  @NotNull
  private static String getPrefix() {
    return ProcessContext.get().getOrCreateValue(PREFIX_KEY);
  }

  public static void start(@NotNull String name, final boolean isDaemon, @NotNull final Runnable target) {
    new JLThread(target, name) {
      {
        // The instance initializer runs before start(), and Thread only accepts setDaemon on a
        // thread that has not yet started.
        setDaemon(isDaemon);
      }
    }.start();
  }
}
