package jetbrains.youtrack.imports.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;

import org.mozilla.javascript.Context;

/**
 * The contexts of the import scripts running now, by the script's full name (bean
 * "contextHolder"), so that a running script can be stopped from another thread.
 */
public class ContextHolder {
  private final Map<String, Context> contexts = new ConcurrentHashMap<String, Context>();

  /**
   * Registers the context the named script runs in; null forgets it.
   */
  public void setContext(String scriptName, Context context) {
    if (context == null) {
      contexts.remove(scriptName);
    } else {
      contexts.put(scriptName, context);
    }
  }

  /**
   * Asks the named script to end, if it is running; it ends at its next check.
   */
  public void stop(String scriptName) {
    Context context = contexts.get(scriptName);
    if (context instanceof ScriptingContextFactory.TimedContext) {
      ((ScriptingContextFactory.TimedContext) context).stop();
    }
  }
}
