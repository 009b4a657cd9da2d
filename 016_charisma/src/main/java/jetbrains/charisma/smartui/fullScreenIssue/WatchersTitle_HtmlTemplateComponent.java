/*
 * Renders the watchers heading of an issue as a div with a refresh id that holds one span of
 * localized text. onEnter defaults "allowRegularUiUpdate" to false. renderTemplate checks the
 * VIEW_WATCHERS permission on the issue, and the flag and that check together pick the CSS classes
 * and decide whether the watcher count is computed through IssueWatchers.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The watchers heading of the full-screen issue sidebar: the localized title with the number of
 * users watching the issue, to users who may see the watchers. Parameters: "issue";
 * "allowRegularUiUpdate" (the heading is the toggler of the watchers list then).
 */
public class WatchersTitle_HtmlTemplateComponent extends TemplateComponent {
  public WatchersTitle_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public WatchersTitle_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public WatchersTitle_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public WatchersTitle_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public WatchersTitle_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "WatchersTitle", params);
  }

  public WatchersTitle_HtmlTemplateComponent() {
    super(null, null, "WatchersTitle");
  }
  protected void onEnter() {
    // The default prevents a null unboxing when renderTemplate casts the flag to boolean.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * The id is derived from the labeled name "watchersTitle"; if tryRenderHidden returns true,
   * nothing more is written.
   */
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("watchersTitle")});
    setRefreshElementId(elementId);
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    Entity issue = (Entity) getTemplateParameters().get("issue");
    // Access is checked through the issue's persistent class with Operation.VIEW_WATCHERS, and the
    // result also decides whether the watchers are counted.
    boolean accessible = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.VIEW_WATCHERS, issue);
    boolean regular = (Boolean) getTemplateParameters().get("allowRegularUiUpdate");
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("watchersTitle")})));
    builderContext.append("\" class=\"");
    // With regular and access, the class is the toggler class; regular without access adds the
    // _disabled class; without regular the class attribute is empty, whatever the access.
    builderContext.append(regular ? "fsi__sidebar-dropdown__list-toggler" : "");
    builderContext.append(regular && !accessible ? " fsi__sidebar-dropdown__list-toggler_disabled" : "");
    builderContext.append("\">");
    builderContext.append("<span");
    // Only a regular, accessible heading puts the yt-action class on its span.
    if (regular && accessible) {
      builderContext.append(" class=\"yt-action\"");
    }
    builderContext.append(">");
    // Without access the count is an empty string and IssueWatchers is never built, but the
    // message is still written; with 4 watchers the argument is "4", without access it is "".
    String count = accessible ? String.valueOf(new IssueWatchers(issue).getSize()) : "";
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTabs.{number}_Watchers", count)));
    builderContext.append("</span>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
