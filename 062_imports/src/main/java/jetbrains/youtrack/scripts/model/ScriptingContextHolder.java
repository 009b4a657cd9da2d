package jetbrains.youtrack.scripts.model;

/**
 * The scripting context of the script running in the current thread (bean
 * "scriptingContextHolder"), null when none runs.
 */
public class ScriptingContextHolder {
  private final ThreadLocal<AbstractScriptingContext> current = new ThreadLocal<AbstractScriptingContext>();

  public AbstractScriptingContext get() {
    return current.get();
  }

  public void set(AbstractScriptingContext context) {
    current.set(context);
  }

  public void remove() {
    current.remove();
  }
}
