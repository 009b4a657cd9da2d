/*
 * Lets import scripts flush or revert the current transient session. Either way the scripting
 * context's temporary files are cleared, and then liveness is reported to a timed Rhino context.
 */
package jetbrains.youtrack.imports.sandbox;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;

import org.mozilla.javascript.Context;

public class Transaction {

  public static void revert() {
    // Temporary files are cleared even if revert throws, but the liveness call is then skipped.
    try {
      DnqUtils.getCurrentTransientSession().revert();
    } finally {
      ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get().clearTempFiles();
    }
    tellemWeAreIn();
  }

  public static void flush() {
    try {
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get().clearTempFiles();
    }
    tellemWeAreIn();
  }

  private static void tellemWeAreIn() {
    // Context.getCurrentContext gives null off a Rhino thread, and only a TimedContext is
    // notified.
    Context ctx = Context.getCurrentContext();
    if (ctx != null && (Object) ctx instanceof ScriptingContextFactory.TimedContext) {
      ((ScriptingContextFactory.TimedContext) (Object) ctx).imAlive();
    }
  }
}
