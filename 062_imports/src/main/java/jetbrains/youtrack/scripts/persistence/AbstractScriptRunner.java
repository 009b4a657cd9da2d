package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

import org.apache.commons.logging.Log;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs a stored script: enters a context of the runner's factory, gives the script a scope with
 * its parameters ("params") and its status ("status"), evaluates the script's
 * text, and exits the context. Subclasses hook in right after the context is entered and right
 * before it is exited.
 */
public abstract class AbstractScriptRunner {

  public void run(Entity script, AbstractEvaluationParameters params, EvaluationStatus status) throws Exception {
    ScriptImpl scriptClass = (ScriptImpl) DnqUtils.getPersistentClassInstance(script, "Script");
    String source = scriptClass.getSource(script);
    String sourceName = scriptClass.getFullName(script).toString();
    Context ctx = getContextFactory().enterContext();
    try {
      afterContextEnter(script, ctx);
      // With the Java packages: the context's class shutter decides which classes a script may name.
      ScriptableObject scope = ctx.initStandardObjects();
      initParentScope(scope, params, status);
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("Running script " + sourceName + " (" + PrimitiveAssociationSemantics.get(script, "name", String.class, null) + ")");
      }
      ctx.evaluateString(scope, source, sourceName, 1, null);
    } finally {
      try {
        beforeContextExit(script, ctx);
      } finally {
        Context.exit();
      }
    }
  }

  protected abstract void afterContextEnter(Entity script, Context ctx);

  protected abstract void beforeContextExit(Entity script, Context ctx);

  /**
   * Puts what the script works with into its scope.
   */
  protected void initParentScope(ScriptableObject parentScope, AbstractEvaluationParameters params, EvaluationStatus status) {
    ScriptableObject.putProperty(parentScope, "params", Context.javaToJS(params, parentScope));
    ScriptableObject.putProperty(parentScope, "status", Context.javaToJS(status, parentScope));
  }

  public abstract AccessControlDomain getAccessControlDomain();

  public abstract ContextFactory getContextFactory();

  public abstract Log getLogger();
}
