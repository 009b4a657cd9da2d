package jetbrains.youtrack.scripts.persistence;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Makes the contexts scripts run in: interpreted, so that the running script can be watched; only
 * the classes the shutter allows are visible; and a script that shows no sign of life (see
 * TimedContext.imAlive) for longer than the timeout, or that is stopped, is ended.
 */
public abstract class ScriptingContextFactory extends ContextFactory {
  /**
   * How often, in interpreted instructions, a running script is checked.
   */
  private static final int INSTRUCTION_OBSERVER_THRESHOLD = 10000;

  /**
   * Milliseconds without a sign of life after which a script is ended; 0 for no limit.
   */
  private long timeout;

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  protected abstract ClassShutter getClassShutter();

  @Override
  protected Context makeContext() {
    TimedContext context = new TimedContext(this);
    context.setOptimizationLevel(-1);
    context.setInstructionObserverThreshold(INSTRUCTION_OBSERVER_THRESHOLD);
    context.setClassShutter(getClassShutter());
    return context;
  }

  @Override
  protected void observeInstructionCount(Context cx, int instructionCount) {
    if (cx instanceof TimedContext) {
      ((TimedContext) cx).check(timeout);
    }
  }

  /**
   * A context that knows when its script last showed a sign of life and whether it was asked to
   * stop.
   */
  public static class TimedContext extends Context {
    private volatile long lastAlive = System.currentTimeMillis();
    private volatile boolean stopped;

    protected TimedContext(ContextFactory factory) {
      super(factory);
    }

    /**
     * The script made progress (e.g. flushed its changes): the timeout counts from now.
     */
    public void imAlive() {
      lastAlive = System.currentTimeMillis();
    }

    /**
     * Asks the script to end; it ends at its next check.
     */
    public void stop() {
      stopped = true;
    }

    void check(long timeout) {
      if (stopped) {
        throw new ScriptStoppedException();
      }
      if (timeout > 0 && System.currentTimeMillis() - lastAlive > timeout) {
        throw new ScriptTimeOutException(timeout);
      }
    }
  }

  /**
   * The script showed no sign of life for longer than the timeout.
   */
  public static class ScriptTimeOutException extends RuntimeException {
    public ScriptTimeOutException(long timeout) {
      super("Script showed no progress for " + timeout + " ms");
    }
  }

  /**
   * The script was asked to stop.
   */
  public static class ScriptStoppedException extends RuntimeException {
    public ScriptStoppedException() {
      super("Script stopped");
    }
  }
}
