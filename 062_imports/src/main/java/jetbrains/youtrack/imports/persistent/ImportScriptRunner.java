/*
 * Runs an import script under the import user's identity inside the inherited script runner,
 * marking the status finished, failed or timed out. afterContextEnter switches the thread into the
 * import access domain, tells the rule engine, auto-attach handler and issue event listener to
 * ignore the thread, starts monitoring, registers the Rhino Context under the script's full name
 * and installs a fresh ImportContext. The finally blocks in run undo each of these. stop and
 * beforeContextExit use the same full-name key to reach that registered Context.
 */
package jetbrains.youtrack.imports.persistent;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.persistence.customfields.AutoAttachHandler;
import jetbrains.charisma.smartui.keyword.PredefinedFieldService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.youtrack.event.persistent.ImportedPersistentEventImpl;
import jetbrains.youtrack.imports.log.ImportScriptEvaluationMonitor;
import jetbrains.youtrack.scripts.model.OperationMode;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.persistence.AbstractScriptRunner;
import jetbrains.youtrack.scripts.persistence.EvaluationStatus;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

public class ImportScriptRunner extends AbstractScriptRunner {

  private static final Log logger = LogFactory.getLog(ImportScriptRunner.class);

  public void run(Entity script, AbstractEvaluationParameters params, EvaluationStatus status) {
    // The principal is set before anything else and unset in the outermost finally, so it is
    // cleared even when the cleanup below throws.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal((Entity) ServiceLocator.getBean("importUser"));
      try {
        super.run(script, params, status);
        status.finished();
      } catch (Exception e) {
        // Exceptions from the base run are swallowed. A timeout is recognised only when
        // ScriptTimeOutException is the direct cause, which adds a timedOut=true output, and every
        // exception ends as failed.
        if (e.getCause() != null && e.getCause() instanceof ScriptingContextFactory.ScriptTimeOutException) {
          status.setOutput("timedOut", true);
        }
        status.failed();
      } finally {
        ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).remove();
        // Link events are instantiated even after a failure, and the inner finally resets the
        // thread flags and the monitor even if that step throws.
        try {
          instantiateLinkEvents();
        } finally {
          ((ImportScriptEvaluationMonitor) ServiceLocator.getBean("importScriptMonitor")).endMonitoring();
          ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
          ((AutoAttachHandler) ServiceLocator.getBean("autoAttachHandler")).removeIgnoreThread();
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
          ((OperationMode) ServiceLocator.getBean("operationMode")).removeCurrentControlDomain();
        }
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Registers null under the script's full name in place of the Context stored by
   * afterContextEnter.
   */
  protected void beforeContextExit(Entity script, Context ctx) {
    ((ContextHolder) ServiceLocator.getBean("contextHolder")).setContext(((ScriptImpl) (Object) DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString(), null);
  }

  protected void afterContextEnter(Entity script, Context ctx) {
    ((OperationMode) ServiceLocator.getBean("operationMode")).setCurrentControlDomain(AccessControlDomain.IMPORT);
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    ((AutoAttachHandler) ServiceLocator.getBean("autoAttachHandler")).ignoreThread();
    ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
    ((ImportScriptEvaluationMonitor) ServiceLocator.getBean("importScriptMonitor")).startMonitoring();

    ((ContextHolder) ServiceLocator.getBean("contextHolder")).setContext(((ScriptImpl) (Object) DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString(), ctx);

    ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).set(new ImportContext());
  }

  private void instantiateLinkEvents() {
    ImportedPersistentEventImpl.instantiateLinkEvents();
  }

  /**
   * Extends the base scope with predefinedFieldNames, holding the names returned by
   * PredefinedFieldService, so scripts can read it as a global.
   */
  protected void initParentScope(ScriptableObject parentScope, AbstractEvaluationParameters params, EvaluationStatus status) {
    super.initParentScope(parentScope, params, status);
    PredefinedFieldService predefinedFieldService = (PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService");
    parentScope.put("predefinedFieldNames", parentScope, predefinedFieldService.getAllPredefinedFieldNames());
  }

  public AccessControlDomain getAccessControlDomain() {
    return AccessControlDomain.IMPORT;
  }

  /**
   * Scripts are built by the importContextFactory bean rather than any inherited factory; the cast
   * fails if that bean is another type.
   */
  public ContextFactory getContextFactory() {
    return (ImportScriptingContextFactory) ServiceLocator.getBean("importContextFactory");
  }

  public void stop(Entity script) {
    ((ContextHolder) ServiceLocator.getBean("contextHolder")).stop(((ScriptImpl) (Object) DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString());
  }

  public Log getLogger() {
    return logger;
  }
}
