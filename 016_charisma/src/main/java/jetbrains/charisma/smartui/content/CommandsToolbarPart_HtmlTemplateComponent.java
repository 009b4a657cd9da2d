/*
 * Renders a div holding the command button, the middle subpart child "ctms" and, when a
 * "singleIssue" is given, one button per IssueAction from "actions". Each action button fires the
 * "methodCall_executeAction" event with the action's name. executeAction looks up the first action
 * with that name and, if it applies to the issue, runs it, shows its description as an info
 * message and refreshes the div. onEnter fills in defaults that buttonClass and middleParams
 * depend on.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.plugins.IssueAction;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The command part of an issue toolbar: the button that opens the command dialog ("command"), the
 * middle part with the tags and the file menu ("ctms"), and the plugin actions. On one issue
 * ("singleIssue") an action runs here on the server; the issue is then shown again.
 * Parameters: "actions" (the IssueActions to offer), "asLinks" (buttons styled as links),
 * "newIssue" (the issue is a draft being created), "singleIssue", "tagsChanged" (run after the
 * tags of the issue changed).
 */
public class CommandsToolbarPart_HtmlTemplateComponent extends TemplateComponent {
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "CommandsToolbarPart", params);
  }

  public CommandsToolbarPart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarPart");
  }

  /**
   * Defaults "asLinks" and "newIssue" to false; buttonClass unboxes "asLinks" as a Boolean, and
   * both values are passed down to the subpart.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("asLinks") == null) {
      getTemplateParameters().put("asLinks", false);
    }
    if (getTemplateParameters().get("newIssue") == null) {
      getTemplateParameters().put("newIssue", false);
    }
  }

  /**
   * Registers the handler for the event written into each action button; "__param__name" carries
   * the action name.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_executeAction")) {
      public void handle() {
        executeAction((String) webr.framework.controller.ControllerOperations.getEventParameter("__param__name", String.class));
      }
    });
  }

  /**
   * A missing "actions" parameter acts as an empty list, so no action buttons are drawn and no
   * event matches an action.
   */
  private Iterable<IssueAction> actions() {
    Iterable<IssueAction> actions = (Iterable<IssueAction>) getTemplateParameters().get("actions");
    return actions == null ? new java.util.ArrayList<IssueAction>() : actions;
  }

  private Entity singleIssue() {
    return (Entity) getTemplateParameters().get("singleIssue");
  }

  /**
   * Runs the plugin action of that name on the single issue, when it applies to it.
   */
  private void executeAction(String name) {
    Entity issue = singleIssue();
    // Actions run only against a single issue; in a list the call does nothing.
    if (EntityOperations.equals(issue, null)) {
      return;
    }
    // Names are compared with equals, and the first match ends the search whether or not it
    // applies, so later actions with the same name never run.
    for (IssueAction action : actions()) {
      if (action.getName().equals(name)) {
        if (action.isApplicable(issue)) {
          action.execute(issue);
          // The info message is queued before the refresh that redraws the toolbar.
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, action.getDescription()));
          Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        }
        return;
      }
    }
  }

  /**
   * Passed to the "ctms" child by both renderTemplate and doBuildComponentTree, so both see the
   * same values.
   */
  private Map<String, Object> middleParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("singleIssue", singleIssue());
    params.put("newIssue", getTemplateParameters().get("newIssue"));
    params.put("asLinks", getTemplateParameters().get("asLinks"));
    params.put("tagsChanged", getTemplateParameters().get("tagsChanged"));
    return params;
  }

  /**
   * Example: "asLinks" true gives "ring-btn yt-btn_as-link", and false gives "ring-btn".
   */
  private String buttonClass() {
    return (Boolean) getTemplateParameters().get("asLinks") ? "ring-btn yt-btn_as-link" : "ring-btn";
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("commandsToolbarPart")});
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.appendIndent();
    builderContext.append("<div class=\"toolbar__commands\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("commandsToolbarPart")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button type=\"button\" class=\"");
    builderContext.append(buttonClass());
    builderContext.append(" toolbar__command\"");
    WidgetMarkup.attributes(builderContext, "command");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("CommandsToolbarPart.Command", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    ChildTemplates.build(this, builderContext, "ctms", null, middleParams(), new CommandsToolbarMiddleSubpart_HtmlTemplateFactory(), true);
    // Action buttons appear only for a single issue, which matches executeAction's early return.
    if (!EntityOperations.equals(singleIssue(), null)) {
      for (IssueAction action : actions()) {
        builderContext.appendIndent();
        builderContext.append("<button type=\"button\" class=\"");
        builderContext.append(buttonClass());
        builderContext.append(" toolbar__action\" title=\"");
        builderContext.append(HtmlStringUtil.html(action.getDescription()));
        builderContext.append("\" onclick=\"");
        // The event path and the action name are each escaped as JavaScript string literals, then
        // the whole script is HTML-escaped for the attribute.
        builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_executeAction")) + "\", {__param__name: \"" + JsStringUtil.stringLiteral(action.getName()) + "\"});"));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(action.getName()));
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    // Builds the "ctms" child with the same name and parameters as renderTemplate, with false as
    // the last argument.
    ChildTemplates.build(this, builderContext, "ctms", null, middleParams(), new CommandsToolbarMiddleSubpart_HtmlTemplateFactory(), false);
  }
}
