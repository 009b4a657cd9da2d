/*
 * Renders the toolbar above a single issue as HTML, plus tooltip scripts that are collected into a
 * separate JavaScript content block. onEnter fills in default values for the "edit", "newIssue"
 * and "allowRegularUiUpdate" flags. renderTemplate then writes the outer div and, unless the issue
 * is new, edit and delete buttons gated on the issue's UPDATE and DELETE access and a print
 * button. After that it may write a back link, a nested commands part under ref "c", and a
 * feature-flagged link. doBuildComponentTree builds the same child part under the same user
 * condition without writing markup, so both passes see one child named "c". The only event handler
 * forwards to a callback that the caller passes in the template parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.features.FeatureFlag;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every boolean template parameter read here is cast to Boolean and compared with == true or ==
 * false, which unboxes it, so a missing value would throw NullPointerException. onEnter supplies
 * defaults for the three flags; "issue" and "backToIssueListUrl" must be supplied by the caller.
 */
public class Toolbar_HtmlTemplateComponent extends TemplateComponent {
  public Toolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentTemplateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, currentTemplateName, templateParameters);
  }

  public Toolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentTemplateName) {
    super(null, parentTemplateComponent, currentTemplateName);
  }

  public Toolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String currentTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, currentTemplateName, templateParameters);
  }

  public Toolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String currentTemplateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, currentTemplateName, templateParameters);
  }

  /**
   * With no controller or parent, the component uses its own template name "Toolbar" as the
   * current template name.
   */
  public Toolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Toolbar", templateParameters);
  }

  /**
   * Same as the map constructor, for callers that set parameters later or rely on onEnter
   * defaults.
   */
  public Toolbar_HtmlTemplateComponent() {
    super(null, null, "Toolbar");
  }

  @Override
  protected void initEventHandlers() {
    // The event path is derived from "methodCall_backToIssueListServer", so a client request to
    // that path runs backToIssueListServer on this instance.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_backToIssueListServer")) {
      @Override
      public void handle() {
        Toolbar_HtmlTemplateComponent.this.backToIssueListServer();
      }
    });
  }

  @Override
  protected void onEnter() {
    if (this.getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    if (this.getTemplateParameters().get("newIssue") == null) {
      getTemplateParameters().put("newIssue", false);
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext _context) {
    // The "id" parameter overrides the labeled name "topToolbar". The same id becomes the refresh
    // element, so a partial refresh replaces exactly this outer div. If tryRenderHidden reports it
    // handled the hidden case, nothing else is written.
    String templateDivId = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"));
    setRefreshElementId(templateDivId);
    if (tryRenderHidden(templateParameters, _context, templateDivId)) {
      return;
    }

_context.appendIndent();
_context.append("<div");
_context.append(" cn=\"");
_context.append(_context.getCurrentTemplateComponent().getRefPath("topToolbar"));
_context.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(_context);
_context.append(" id=\"");_context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
_context.append("\"");
// Class attribute example: with allowRegularUiUpdate true and cssClass "x" it becomes "yt-toolbar
// issues-toolbar_r x". With false and no cssClass it is "yt-toolbar " followed by a single
// separator space, because the conditional class is replaced by nothing.
_context.append(" class=\"yt-toolbar ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == true) {
_context.append("issues-toolbar_r");
}
_context.append(" ");_context.append((_context.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") != null)?(String)_context.getCurrentTemplateComponent().getTemplateParameters().get("cssClass"):"");
_context.append("\"");_context.append(">");
_context.appendNewLine();
_context.increaseIndent();
// New issues get no edit, delete or print controls at all. Everything down to the matching closing
// div is skipped.
if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) == false) {
_context.appendIndent();
_context.append("<div class=\"issues-toolbar_r\">");
_context.appendNewLine();
_context.increaseIndent();
// The button group wrapper is written when either operation is permitted. Because == binds tighter
// than ||, the == true applies only to the DELETE check, and the result is the same for boolean
// operands. Each check resolves the persistent class for the "issue" entity before asking about
// access.
if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue")) || ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.DELETE, (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue")) == true) {
_context.appendIndent();
// Class example: flag false gives "ring-btn-group " and flag true gives " btn-group_first".
// Exactly one of the two names appears.
_context.append("<div class=\"");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == false) {
_context.append("ring-btn-group");
}
_context.append(" ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == true) {
_context.append("btn-group_first");
}
_context.append("\">");
_context.appendNewLine();
_context.increaseIndent();
// The edit button appears only with UPDATE access, even when the wrapper was opened because of
// DELETE access alone.
if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue")) == true) {
_context.appendIndent();
_context.append("<button");
_context.append(" cn=\"");
_context.append(_context.getCurrentTemplateComponent().getRefPath("editIssueLink"));
_context.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(_context);
_context.append(" id=\"");_context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("editIssueLink"))));
_context.append("\"");
// Link style versus wide button follows allowRegularUiUpdate. "sb-btn-pressed" is added only when
// the "edit" parameter is true, so the button shows as pressed while the issue is being edited.
_context.append(" class=\"jt-button edit-issue-btn ring-btn ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == true) {
_context.append("yt-btn_as-link");
}
_context.append(" ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == false) {
_context.append("btn_wide");
}
_context.append(" ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("edit")) == true) {
_context.append("sb-btn-pressed");
}
_context.append("\"");
_context.append(" yt-analytics=\"");_context.append(StatisticsUtil.getToolbarAction("edit"));
_context.append("\"");_context.append(">");
_context.appendNewLine();
_context.increaseIndent();
_context.appendIndent();
_context.append("<span class=\"sb-toolbar-ico sb-edit-ico font-icon icon-pen2\"></span>");
_context.appendNewLine();
_context.decreaseIndent();
_context.appendIndent();
_context.append("</button>");
_context.appendNewLine();
_context.appendIndent();
_context.appendNewLine();

// The tooltip script goes into the "__JAVASCRIPT_CONTENT__" block instead of the markup stream. It
// looks up the button by its widget id and attaches the localized tooltip. Both strings pass
// through JsStringUtil.stringLiteral, so quotes in translated text cannot end the JavaScript
// literal.
_context.startContentBlock("__JAVASCRIPT_CONTENT__");
_context.appendIndent();
_context.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
_context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "editIssueLink"))));
_context.append("\", [])), \"");
_context.append(JsStringUtil.stringLiteral(((Toolbar_HtmlTemplateComponent)_context.getCurrentTemplateComponent()).getEditIssueTooltip()));
_context.append("\");");
_context.appendNewLine();
_context.endContentBlock();
}
// The delete button is checked independently of edit. A user with only DELETE access sees a group
// holding just this button.
if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.DELETE, (Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue")) == true) {
_context.appendIndent();
_context.append("<button");
_context.append(" cn=\"");
_context.append(_context.getCurrentTemplateComponent().getRefPath("deleteIssueLink"));
_context.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(_context);
_context.append(" id=\"");_context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("deleteIssueLink"))));
_context.append("\"");
// Same link-or-wide class choice as the edit button, but there is no pressed state.
_context.append(" class=\"jt-button ring-btn ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == true) {
_context.append("yt-btn_as-link");
}
_context.append(" ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == false) {
_context.append("btn_wide");
}
_context.append("\"");
_context.append(" yt-analytics=\"");_context.append(StatisticsUtil.getToolbarAction("delete"));
_context.append("\"");_context.append(">");
_context.appendNewLine();
_context.increaseIndent();
_context.appendIndent();
_context.append("<span class=\"sb-toolbar-ico sb-delete-ico font-icon icon-delete\"></span>");
_context.appendNewLine();
_context.decreaseIndent();
_context.appendIndent();
_context.append("</button>");
_context.appendNewLine();
_context.appendIndent();
_context.appendNewLine();

_context.startContentBlock("__JAVASCRIPT_CONTENT__");
_context.appendIndent();
_context.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
_context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "deleteIssueLink"))));
_context.append("\", [])), \"");
_context.append(JsStringUtil.stringLiteral(((Toolbar_HtmlTemplateComponent)_context.getCurrentTemplateComponent()).getDeleteIssueTooltip()));
_context.append("\");");
_context.appendNewLine();
_context.endContentBlock();
}
_context.decreaseIndent();
_context.appendIndent();
_context.append("</div>");
_context.appendNewLine();
}
_context.appendIndent();
// The print group is written for every existing issue, with no access check. Flag false gives
// "ring-btn-group  btn-group_l", and flag true gives " btn-group_first " with blank slots where
// the other classes would be.
_context.append("<div class=\"");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == false) {
_context.append("ring-btn-group");
}
_context.append(" ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == true) {
_context.append("btn-group_first");
}
_context.append(" ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == false) {
_context.append("btn-group_l");
}
_context.append("\">");
_context.appendNewLine();
_context.increaseIndent();
_context.appendIndent();
_context.append("<button");
_context.append(" cn=\"");
_context.append(_context.getCurrentTemplateComponent().getRefPath("printIssue"));
_context.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(_context);
_context.append(" id=\"");_context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("printIssue"))));
_context.append("\"");
_context.append(" class=\"jt-button ring-btn ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == true) {
_context.append("yt-btn_as-link");
}
_context.append(" ");if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == false) {
_context.append("btn_wide");
}
_context.append("\"");
_context.append(" yt-analytics=\"");_context.append(StatisticsUtil.getToolbarAction("print"));
_context.append("\"");_context.append(">");
_context.appendNewLine();
_context.increaseIndent();
_context.appendIndent();
_context.append("<span class=\"sb-toolbar-ico print font-icon icon-print\"></span>");
_context.appendNewLine();
_context.decreaseIndent();
_context.appendIndent();
_context.append("</button>");
_context.appendNewLine();
_context.appendIndent();
_context.appendNewLine();

// Same tooltip pattern as the edit and delete buttons, keyed by the "printIssue" widget.
_context.startContentBlock("__JAVASCRIPT_CONTENT__");
_context.appendIndent();
_context.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
_context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "printIssue"))));
_context.append("\", [])), \"");
_context.append(JsStringUtil.stringLiteral(((Toolbar_HtmlTemplateComponent)_context.getCurrentTemplateComponent()).getPrintIssueTooltip()));
_context.append("\");");
_context.appendNewLine();
_context.endContentBlock();

_context.decreaseIndent();
_context.appendIndent();
_context.append("</div>");
_context.appendNewLine();
// Closes the "issues-toolbar_r" div opened for non-new issues.
_context.decreaseIndent();
_context.appendIndent();
_context.append("</div>");
_context.appendNewLine();
}
// The back link is shown only in the non-regular layout. Its title reads "<description>
// (<presentation>)" from the "GoBack" key stroke, escaped for HTML. Its href is the
// caller-supplied "backToIssueListUrl"; if that is absent, HtmlStringUtil.html receives null.
if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) == false) {
_context.appendIndent();
_context.append("<a");
_context.append(" cn=\"");
_context.append(_context.getCurrentTemplateComponent().getRefPath("backToSearch"));
_context.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(_context);
_context.append(" id=\"");_context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("backToSearch"))));
_context.append("\"");
_context.append(" title=\"");_context.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoBack").getDescription() + " (" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoBack").getPresentation() + ")"));
_context.append("\"");
_context.append(" class=\"ring-btn btn-group_r btn_arrow btn_arrow_first\"");
_context.append(" yt-analytics=\"fsi:backToSearch\"");
_context.append(" href=\"");_context.append(HtmlStringUtil.html((String)_context.getCurrentTemplateComponent().getTemplateParameters().get("backToIssueListUrl")));
_context.append("\"");_context.append(">");
_context.appendNewLine();
_context.increaseIndent();
_context.appendIndent();
_context.append("<span class=\"back-ico font-icon icon-arrow-left\"></span>");
_context.appendNewLine();
_context.decreaseIndent();
_context.appendIndent();
_context.append("</a>");
_context.appendNewLine();
}
// The commands part is nested only when the current user has access to commands. Actions are
// computed for a one-element query containing just this issue. "asLinks" receives the same Boolean
// as allowRegularUiUpdate, so the child follows the toolbar's layout.
if (((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasAccessToCommands(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
Map<String, Object> childTemplateParams = TemplateComponent.newParamsMap();
childTemplateParams.put("actions", ((IssueActionsProviders)ServiceLocator.getBean("actionProviders")).getApplicableActionsForWebrPages(QueryOperations.singleton((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
childTemplateParams.put("asLinks", ((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
childTemplateParams.put("newIssue", ((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")));
childTemplateParams.put("singleIssue", (Entity)((Toolbar_HtmlTemplateComponent)_context.getCurrentTemplateComponent()).getTemplateParameters().get("issue"));
{
 // An existing child from the previous render under ref "c" is reused and given fresh parameters,
 // so its state survives re-rendering. Only when there is none is a new CommandsToolbarPart
 // created. Rendering with no current component builds a detached child with no controller, parent
 // or name.
 TemplateComponent parentTemplateComponent = _context.getCurrentTemplateComponent();
 TemplateComponent component;
 if (parentTemplateComponent != null) {
   String refName = "c";
   component = _context.getOldChildTemplateComponent(refName);
   if (component != null) {
     component.setTemplateParameters(childTemplateParams);
   } else {
     component = new CommandsToolbarPart_HtmlTemplateComponent(parentTemplateComponent, refName, childTemplateParams);
   }

 } else {
   component = new CommandsToolbarPart_HtmlTemplateComponent(null, null, null, childTemplateParams);
 }

 // The ref name is forced to "c" in every branch so the next render finds this child again through
 // getOldChildTemplateComponent. Registration is keyed by template name, and
 // buildTemplateComponent writes the child's output into this same context, inside the outer div.
 component.setRefName("c");
 TemplateComponent parentTemplateComponent_8 = _context.getCurrentTemplateComponent();
 if (parentTemplateComponent_8 != null) {
   parentTemplateComponent_8.addChildTemplateComponent(component.getTemplateName(), component);
 }
 TemplateComponent.buildTemplateComponent(component, _context);
}
}
// This link is written only while the "showNewFSILinkFeatureFlag" bean is enabled. Its href is the
// relative path "../v2/issue/" followed by the issue id, escaped for HTML. The localizer writes
// the link text directly into the context rather than returning it.
if (((FeatureFlag)ServiceLocator.getBean("showNewFSILinkFeatureFlag")).isEnabled()) {
_context.appendIndent();
_context.append("<a style=\"display:inline-block;font-size:12px;font-weight:500;color:#1f7608;border:1px solid #B4B4B4;border-radius:3px;line-height:16px;padding:3px 12px\" href=\"");_context.append(HtmlStringUtil.html("../v2/issue/" + ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
_context.append("\"");_context.append(">");
((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Toolbar.Try_experimental_view", _context);
_context.append("</a>");
_context.appendNewLine();
}
// Closes the outer toolbar div opened at the start of rendering, after every optional part.
_context.decreaseIndent();
_context.appendIndent();
_context.append("</div>");
_context.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext _context) {
    Map<String, Object> childTemplateParams = null;
    TemplateComponent component = null;
    if (((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasAccessToCommands(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
      childTemplateParams = TemplateComponent.newParamsMap();
      childTemplateParams.put("actions", ((IssueActionsProviders)ServiceLocator.getBean("actionProviders")).getApplicableActionsForWebrPages(QueryOperations.singleton((Entity)_context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      childTemplateParams.put("asLinks", ((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      childTemplateParams.put("newIssue", ((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")));
      childTemplateParams.put("singleIssue", (Entity)((Toolbar_HtmlTemplateComponent)_context.getCurrentTemplateComponent()).getTemplateParameters().get("issue"));
      TemplateComponent parentTemplateComponent = _context.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String refName = "c";
        component = _context.getOldChildTemplateComponent(refName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParams);
        } else {
          component = new CommandsToolbarPart_HtmlTemplateComponent(parentTemplateComponent, refName, childTemplateParams);
        }

        // The child is registered under its template name before its own tree is built, so it is
        // already attached when buildComponentTree descends into it.
        parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new CommandsToolbarPart_HtmlTemplateComponent(childTemplateParams);
      }
      TemplateComponent.buildComponentTree(component, _context);
    }
  }

  /**
   * The current presentation of the "EditIssue" key stroke is substituted into the
   * "Toolbar.Edit_issue_{shortcut}" message. The tooltip therefore follows any change to that
   * shortcut.
   */
  public String getEditIssueTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Toolbar.Edit_issue_{shortcut}",((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation());
  }

  /**
   * Localized text with no placeholder; it is used only for the delete button's tooltip script.
   */
  public String getDeleteIssueTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Toolbar.Delete_issue");
  }

  /**
   * Localized text with no placeholder; it is used only for the print button's tooltip script.
   */
  public String getPrintIssueTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Toolbar.Print_issue");
  }

  /**
   * Runs the no-argument callback stored under "backToIssueListServer". If the caller did not
   * supply one, the cast succeeds on null and the invoke call throws NullPointerException.
   */
  public void backToIssueListServer() {
    ((_FunctionTypes._void_P0_E0)getTemplateParameters().get("backToIssueListServer")).invoke();
  }
}
