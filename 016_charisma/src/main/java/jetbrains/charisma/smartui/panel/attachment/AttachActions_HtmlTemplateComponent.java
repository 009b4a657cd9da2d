package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The attach actions of the issue pages (bean "attachTemplates"): a form that uploads files to an
 * issue through the old REST API (POST rest/issue/attachment/{issue}) and, once they are stored,
 * tells the page through the "attached" event, which runs "defaultCallback" with the issue.
 * Parameter: "defaultCallback".
 */
public class AttachActions_HtmlTemplateComponent extends TemplateComponent {
  public AttachActions_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public AttachActions_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public AttachActions_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "AttachActions", params);
  }

  public AttachActions_HtmlTemplateComponent() {
    super(null, null, "AttachActions");
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_attached")) {
      public void handle() {
        attached((String) ControllerOperations.getEventParameter("__param__issue", String.class));
      }
    });
  }

  /**
   * Runs "defaultCallback" with the issue the files were attached to, given by its id ("PRJ-12")
   * or its entity string; an unknown issue is ignored.
   */
  public void attached(String issueId) {
    if (issueId == null) {
      return;
    }
    Entity issue = IssueImpl.fromId(issueId);
    if (issue == null) {
      issue = DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>fromString(issueId, Entity.class.getName()), "Issue");
    }
    _FunctionTypes._void_P1_E0<? super Entity> callback = (_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("defaultCallback");
    if (issue != null && callback != null) {
      callback.invoke(issue);
    }
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    String elementId = builderContext.checkId("id", new Object[]{getFullLabeledInputName("form")});
    String issueInput = getFullLabeledInputName("issue");
    builderContext.appendIndent();
    builderContext.append("<form id=\"");
    builderContext.append(HtmlStringUtil.html(elementId));
    builderContext.append("\" class=\"attach-actions\" method=\"post\" enctype=\"multipart/form-data\" onsubmit=\"");
    // The files go by XMLHttpRequest, so that the page stays; the page hears of them by the event.
    builderContext.append(HtmlStringUtil.html("var f = this, issue = f.elements['" + JsStringUtil.stringLiteral(issueInput) + "'].value, x = new XMLHttpRequest();"
        + " x.open('POST', \"" + JsStringUtil.stringLiteral(UrlUtil.getRootURI()) + "rest/issue/attachment/\" + encodeURIComponent(issue));"
        + " x.onload = function () { if (x.status === 200 && window.webr) { webr.event(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_attached")) + "\", {__param__issue: issue}); } };"
        + " x.send(new FormData(f)); return false;"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input type=\"text\" name=\"");
    builderContext.append(HtmlStringUtil.html(issueInput));
    builderContext.append("\" placeholder=\"");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("AttachActions.Issue_id")));
    builderContext.append("\" required=\"required\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\" name=\"file\" multiple=\"multiple\" required=\"required\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button type=\"submit\">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("AttachActions.Attach_files")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
  }
}
