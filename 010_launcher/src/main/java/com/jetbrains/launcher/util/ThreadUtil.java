package com.jetbrains.launcher.util;

public class ThreadUtil {
  /**
   * Sleeps; an interrupt ends the sleep early and is kept as the thread's interrupted flag.
   */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
