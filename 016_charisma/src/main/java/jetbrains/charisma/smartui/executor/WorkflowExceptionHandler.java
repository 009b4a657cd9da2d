/*
 * Handles an exception thrown while running workflow code from the UI: it discards the current
 * transient session's changes, then either reports the error and refreshes the view with the
 * affected issue, or, when the exception handling utility claims it, rethrows it unchecked.
 */
package jetbrains.charisma.smartui.executor;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ExceptionHandlingUtil;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ErrorMessageManager;

public class WorkflowExceptionHandler {
  public static void handle(Throwable e, _FunctionTypes._void_P1_E0<? super Entity> refresh) {
    // Reverting first means no partial changes made before the failure survive, whichever branch
    // runs afterwards.
    DnqUtils.getCurrentTransientSession().revert();
    if (e instanceof LogicException) {
      if (e instanceof FieldRequiredException) {
        ComponentCallback.handledFieldRequiredException(((FieldRequiredException) e));
        // The error message is only queued when a composite command exists for the current
        // request; the refresh with the issue happens either way.
        if (BaseApplication.getCompositeCommand() != null) {
          (BaseApplication.getCompositeCommand()).addCommand(JsResponseFactory.getJsResponseFactory().getShowErrorMessagesResponse(Sequence.<ErrorMessageManager.Message>singleton(new ErrorMessageManager.Message(e.getMessage(), ErrorMessageManager.Severity.ERROR, null))));
        }
        refresh.invoke(((FieldRequiredException) e).getIssue());
        return;
      }
      // A logic exception the utility does not take over refreshes the issue it carries, or null
      // when it is not a workflow exception, and is then swallowed.
      if (!(ExceptionHandlingUtil.handleException(e))) {
        if (e instanceof WorkflowException) {
          refresh.invoke(((WorkflowException) e).getIssue());
        } else {
          refresh.invoke(null);
        }
        return;
      }
    }
    // Reached for non-logic exceptions and for logic exceptions the utility handled; checked ones
    // are wrapped so no throws clause is needed, and when the utility returns false nothing is
    // thrown.
    if (ExceptionHandlingUtil.handleException(e)) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
  }
}
