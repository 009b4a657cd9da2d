package com.jetbrains.launcher.util;

import org.jetbrains.annotations.Nullable;

/**
 * Waits, in the constructor, until condition() holds, checking it every 100 ms. A null timeout
 * waits without limit. Use as an anonymous subclass:
 * <pre>new WaitFor&lt;RuntimeException&gt;(5000L) { protected boolean condition() { ... } };</pre>
 */
public abstract class WaitFor<E extends Throwable> {
  private static final long CHECK_INTERVAL_MS = 100;

  protected WaitFor(@Nullable Long timeoutMillis) throws TimeoutException, InterruptedException, E {
    long deadline = timeoutMillis == null ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
    while (!condition()) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        throw new TimeoutException("Timeout of " + timeoutMillis + " ms expired");
      }
      Thread.sleep(Math.min(CHECK_INTERVAL_MS, left));
    }
  }

  protected abstract boolean condition() throws E;
}
