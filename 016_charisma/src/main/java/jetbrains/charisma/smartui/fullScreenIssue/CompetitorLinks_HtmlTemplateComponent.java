/*
 * Renders an optional line of links for the entity passed in the "issue" template parameter, using
 * a CompetitorIssueLinksProvider passed as "foreignLinks". The constructors only forward to
 * TemplateComponent, and renderTemplate does the work. It hands a localized message pattern four
 * arguments: the provider's escaped name plus three closures that each write one anchor. Nothing
 * is rendered when no provider is supplied.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistent.CompetitorIssueLinksProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CompetitorLinks_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of the action controller and the parent they supply, and
   * whichever is missing is passed to the superclass as null.
   */
  public CompetitorLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CompetitorLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CompetitorLinks_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CompetitorLinks_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component uses "CompetitorLinks", so new
   * CompetitorLinks_HtmlTemplateComponent() is the same as passing two nulls and that name.
   */
  public CompetitorLinks_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CompetitorLinks", templateParameters);
  }

  public CompetitorLinks_HtmlTemplateComponent() {
    super(null, null, "CompetitorLinks");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // With no "foreignLinks" parameter the template emits nothing, so no provider method is called
    // and "issue" is never read.
    if (((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")) != null) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CompetitorLinks.{0}_{1}_{2}_{3}", builderContext, new Object[]{HtmlStringUtil.html(((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")).name()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Arguments {1} to {3} are closures rather than strings. Each one, when invoked with a
        // builder context, appends an anchor whose href and text come from the provider for the
        // current "issue" entity. This one writes the issue URL and key.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a href=\"");
          // Both the URL and the link text pass through HtmlStringUtil.html, so quotes or angle
          // brackets in provider output are escaped before they land inside the attribute or the
          // element.
          builderContext.append(HtmlStringUtil.html(((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")).getIssueUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")).getIssueKey((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          builderContext.append("</a>");
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Second closure, filling {2}: an anchor built from the provider's history URL and history
        // key.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")).getHistoryUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")).getHistoryKey((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          builderContext.append("</a>");
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Third closure, filling {3}: an anchor built from the comments URL and comments key. The
        // order of the three closures in the array fixes which placeholder each one fills.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")).getCommentsUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((CompetitorIssueLinksProvider) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("foreignLinks")).getCommentsKey((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          builderContext.append("</a>");
        }
      }});
    }
  }
}
