package jetbrains.youtrack.commands.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommandList;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The command dialog of the issue pages (bean "commandService", commandDialogTemplate): the issues
 * (their ids), the command and an optional comment. "Apply" applies the command to the issues and
 * runs "onSubmit" with the applied commands; a command that can't be applied changes nothing and
 * its errors are shown. The page opens it with commandDialog.show(text); with
 * commandDialog.setCatchLetters(true) a letter typed outside an input opens it too.
 * Parameters: "onSubmit"; "filterData", "allowRegularUiUpdate" (not read).
 */
public class CommandDialog_HtmlTemplateComponent extends TemplateComponent {
  public CommandDialog_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public CommandDialog_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public CommandDialog_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public CommandDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public CommandDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "CommandDialog", params);
  }

  public CommandDialog_HtmlTemplateComponent() {
    super(null, null, "CommandDialog");
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_apply")) {
      public void handle() {
        apply((String) ControllerOperations.getEventParameter("__param__issues", String.class), (String) ControllerOperations.getEventParameter("__param__command", String.class), (String) ControllerOperations.getEventParameter("__param__comment", String.class));
      }
    });
  }

  /**
   * Applies the command to the issues of the list (ids separated by commas or spaces; unknown ids
   * are skipped), then closes the dialog.
   */
  public void apply(String issueIds, String command, String comment) {
    List<Entity> issues = new ArrayList<Entity>();
    for (String id : (issueIds == null ? "" : issueIds).split("[,\\s]+")) {
      Entity issue = id.length() == 0 ? null : IssueImpl.fromId(id);
      if (issue != null) {
        issues.add(issue);
      }
    }
    ICommandList commands;
    try {
      commands = ((CommandServiceImpl) ServiceLocator.getBean("commandService")).execute(issues, command == null ? "" : command, comment);
    } catch (LocalizedLogicException e) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, e.getMessage()));
      return;
    }
    DnqUtils.getCurrentTransientSession().flush();
    _FunctionTypes._void_P1_E0<? super ICommandList> onSubmit = (_FunctionTypes._void_P1_E0<? super ICommandList>) getTemplateParameters().get("onSubmit");
    if (onSubmit != null) {
      onSubmit.invoke(commands);
    }
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    String elementId = builderContext.checkId("id", new Object[]{getFullLabeledInputName("dialog")});
    setRefreshElementId(elementId);
    String issues = getFullLabeledInputName("issues");
    String command = getFullLabeledInputName("command");
    String comment = getFullLabeledInputName("comment");
    builderContext.appendIndent();
    builderContext.append("<form id=\"");
    builderContext.append(HtmlStringUtil.html(elementId));
    builderContext.append("\" class=\"command-dialog\" style=\"display: none\" onsubmit=\"");
    builderContext.append(HtmlStringUtil.html("var e = this.elements; webr.event(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_apply")) + "\", {"
        + "__param__issues: e[\"" + JsStringUtil.stringLiteral(issues) + "\"].value, __param__command: e[\"" + JsStringUtil.stringLiteral(command) + "\"].value,"
        + " __param__comment: e[\"" + JsStringUtil.stringLiteral(comment) + "\"].value}); return false;"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    input(builderContext, issues, localizer.localizedMsg("CommandDialog.Issues"));
    input(builderContext, command, localizer.localizedMsg("CommandDialog.Command"));
    builderContext.appendIndent();
    builderContext.append("<textarea name=\"");
    builderContext.append(HtmlStringUtil.html(comment));
    builderContext.append("\" placeholder=\"");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("CommandDialog.Comment")));
    builderContext.append("\"></textarea>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button type=\"submit\">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("CommandDialog.Apply")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.append("commandDialog = {catchLetters: false,");
    builderContext.append(" show: function (text) { var f = document.getElementById(\"" + JsStringUtil.stringLiteral(elementId) + "\"); f.style.display = \"\";");
    builderContext.append(" var c = f.elements[\"" + JsStringUtil.stringLiteral(command) + "\"]; c.value = text || \"\"; c.focus(); },");
    builderContext.append(" setCatchLetters: function (catchLetters) { this.catchLetters = catchLetters; }};");
    builderContext.appendNewLine();
    builderContext.append("document.addEventListener(\"keypress\", function (e) { var t = e.target.tagName;");
    builderContext.append(" if (commandDialog.catchLetters && t !== \"INPUT\" && t !== \"TEXTAREA\" && /^\\w$/.test(e.key)) { e.preventDefault(); commandDialog.show(e.key); } });");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  private static void input(TBuilderContext builderContext, String name, String placeholder) {
    builderContext.appendIndent();
    builderContext.append("<input type=\"text\" name=\"");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("\" placeholder=\"");
    builderContext.append(HtmlStringUtil.html(placeholder));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
  }
}
