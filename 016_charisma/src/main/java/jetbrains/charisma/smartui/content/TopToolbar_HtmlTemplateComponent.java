/*
 * Renders the toolbar over the issue list and builds its one optional child. Both renderTemplate
 * and doBuildComponentTree ask hasAccessToCommands before building the commands child "c" with the
 * parameters from commandsParams. The two passes therefore agree on whether the child exists. The
 * actions offered to that child depend on the issues of the current page only, taken from the
 * pager's DTO. The two buttons carry widget attributes, and their labels are localized and
 * HTML-escaped.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The toolbar over the issue list: the commands for the selected issues ("c", for a user who may
 * apply commands), the view settings button ("viewSettings") and the print button
 * ("printIssues"); the page handles the clicks of the two buttons.
 * Parameters: "filterData", "pagerInfo", "allowRegularUiUpdate".
 */
public class TopToolbar_HtmlTemplateComponent extends TemplateComponent {
  public TopToolbar_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public TopToolbar_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "TopToolbar", params);
  }

  public TopToolbar_HtmlTemplateComponent() {
    super(null, null, "TopToolbar");
  }

  /**
   * Looks up the current user on each call and asks the user's persistent class whether that user
   * may apply commands. Both renderTemplate and doBuildComponentTree call it.
   */
  private static boolean hasAccessToCommands() {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasAccessToCommands(user);
  }

  private Map<String, Object> commandsParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    PagerInfo pagerInfo = (PagerInfo) getTemplateParameters().get("pagerInfo");
    // A null pager or DTO gives an empty list, so the action providers are asked about no issues.
    // Otherwise only the current page's issues count, not all issues found.
    Iterable<Entity> pageIssues = pagerInfo == null || pagerInfo.getIssuesDTO() == null ? new java.util.ArrayList<Entity>() : pagerInfo.getIssuesDTO().getPageIssues();
    params.put("actions", ((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getApplicableActionsForWebrPages(pageIssues));
    // Carries the allowRegularUiUpdate flag, which the content component defaults to false.
    params.put("asLinks", getTemplateParameters().get("allowRegularUiUpdate"));
    // Always false for this toolbar.
    params.put("newIssue", false);
    return params;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("topToolbar")});
    // Registering the id lets a refresh of this component replace the div.
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.appendIndent();
    builderContext.append("<div class=\"toolbar toolbar_issue-list\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("topToolbar")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The same access check as in doBuildComponentTree, so the markup and the tree agree on
    // whether "c" exists.
    if (hasAccessToCommands()) {
      ChildTemplates.build(this, builderContext, "c", null, commandsParams(), new CommandsToolbarPart_HtmlTemplateFactory(), true);
    }
    builderContext.appendIndent();
    builderContext.append("<button type=\"button\" class=\"ring-btn toolbar__view-settings\"");
    // The widget attributes go inside the open tag, before the tag is closed.
    WidgetMarkup.attributes(builderContext, "viewSettings");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("TopToolbar.View_settings", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button type=\"button\" class=\"ring-btn toolbar__print\"");
    WidgetMarkup.attributes(builderContext, "printIssues");
    // The print button shows only an icon. Its localized, escaped label goes in the title
    // attribute.
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("TopToolbar.Print", new Object[0])));
    builderContext.append("\"><span class=\"print-ico\"></span></button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds "c" with the same name and parameters as renderTemplate, passing false instead of true.
   */
  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    if (hasAccessToCommands()) {
      ChildTemplates.build(this, builderContext, "c", null, commandsParams(), new CommandsToolbarPart_HtmlTemplateFactory(), false);
    }
  }
}
