/*
 * Keeps, per session and per issue, a table from field name to a component callback, so a
 * workflow's field-required error can be routed to the UI component that shows that field. A
 * session field holds a map from issue entity to its ComponentCallback. getCallback reads that
 * map, and create fills it on first use. Components call register on the instance that getCallback
 * returns, and handledFieldRequiredException later looks up the failing field there. When no
 * callback matches, it shows a message and, where a composite command response exists, adds
 * JavaScript that selects the issue and opens the command dialog on the field.
 */
package jetbrains.charisma.smartui.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.misc.Message;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCompositeCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class ComponentCallback {
  /**
   * Session key under which the map from issue entity to ComponentCallback is kept.
   */
  private static final String SESSION_FIELD = "issue2components";

  protected static Log log = LogFactory.getLog(ComponentCallback.class);

  /**
   * Keyed by property name and matched against FieldRequiredException.getFieldName; registering
   * the same name again replaces the earlier callback.
   */
  private Map<String, _FunctionTypes._void_P1_E0<? super String>> componentToCallBack = MapSequence.fromMap(new HashMap<String, _FunctionTypes._void_P1_E0<? super String>>());
  private Entity issue;

  private ComponentCallback(Entity issue) {
    this.issue = issue;
  }

  /**
   * Returns true only when a callback is registered for the exception's field, after passing it
   * the exception message; false tells the caller to use its fallback.
   */
  private boolean handleFieldRequiredException(FieldRequiredException fre) {
    _FunctionTypes._void_P1_E0<? super String> callback = MapSequence.fromMap(componentToCallBack).get(fre.getFieldName());
    if (callback != null) {
      trace("Handle field required by component callback " + callback);
      callback.invoke(fre.getMessage());
      return true;
    }
    return false;
  }

  public void register(String propertyName, _FunctionTypes._void_P1_E0<? super String> callback) {
    MapSequence.fromMap(componentToCallBack).put(propertyName, callback);
  }

  private void trace(String msg) {
    if (log.isTraceEnabled()) {
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "] " + msg);
    }
  }

  /**
   * Creates the session map if it is absent, then stores the new instance under the issue, so
   * later getCallback calls for that issue in this session return this same object.
   */
  private static ComponentCallback create(Entity issue) {
    if (log.isTraceEnabled()) {
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "] Register callbacks");
    }
    if (BaseApplication.getSessionField(SESSION_FIELD, false) == null) {
      BaseApplication.setSessionField(SESSION_FIELD, new HashMap(), false);
    }

    ComponentCallback callback = new ComponentCallback(issue);
    ((Map) BaseApplication.getSessionField(SESSION_FIELD, false)).put(issue, callback);
    return callback;
  }

  @NotNull
  public static ComponentCallback getCallback(Entity issue) {
    Map<Entity, ComponentCallback> sessionMap = ((Map<Entity, ComponentCallback>) BaseApplication.getSessionField(SESSION_FIELD, false));
    if (sessionMap != null) {
      ComponentCallback callback = sessionMap.get(issue);
      if (callback != null) {
        return callback;
      }
    }
    return create(issue);
  }

  /**
   * A callback registered for the field takes precedence; otherwise the message is shown and
   * script is appended, but only if a composite command response exists for this request.
   */
  public static void handledFieldRequiredException(final FieldRequiredException e) {
    Entity issue = e.getIssue();
    if (log.isTraceEnabled()) {
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "] Handle exception: " + e.getClass().getName() + ": " + e.getMessage());
    }
    ComponentCallback callback = getCallback(issue);
    if (callback == null || !callback.handleFieldRequiredException(e)) {
      Message.show(e.getMessage(), e);
      JsCompositeCommandResponse commandResponse = BaseApplication.getCompositeCommand();
      if (commandResponse != null) {
        final String fieldName = e.getFieldName();
        commandResponse.addCommand(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            LinkUtil.addScriptDependencies(builderContext, ListSequence.<String>fromListAndArray(new ArrayList<String>(), "jetbrains.charisma.smartui.js.CommonController", "jetbrains.youtrack.commands.ui.CommandDialogSupport"));

            builderContext.appendIndent();
            builderContext.append("//select issue");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The issue is turned into a string by the typeConvertManager bean and escaped with
            // JsStringUtil.stringLiteral before it goes between the quotes.
            builderContext.append("commonController.selectIssue(\"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(e.getIssue())));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("//show command window");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("commandDialog.show(\"");
            builderContext.append(JsStringUtil.stringLiteral(fieldName));
            // Appends a space to the field name: for field Assignee the generated call is
            // commandDialog.show("Assignee" + " "), which passes "Assignee ".
            builderContext.append("\" + \" \");");
            builderContext.appendNewLine();
          }
        }, false)));
      }
    }
  }
}
