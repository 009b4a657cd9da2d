/*
 * Renders one voter of an issue as HTML: the user's HTML-escaped display name, wrapped in a link
 * to the user's profile when the profile service grants read access to it, and shown as plain text
 * otherwise. The allowRegularUiUpdate parameter chooses between a bare dropdown-list entry and an
 * indented column-3-item div, and onEnter defaults it to false. The user and issue entities come
 * from the template parameters. getTitle builds the link title as a localized message from the
 * issue's id.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueVoter_HtmlTemplateComponent extends TemplateComponent {

  public IssueVoter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVoter", templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent() {
    super(null, null, "IssueVoter");
  }

  /**
   * Defaults allowRegularUiUpdate to false when the caller omitted it, because renderTemplate
   * unboxes it with a cast and a null value would throw a NullPointerException there.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> $ctx_map, TBuilderContext builderContext) {
    { 
      // Regular-update mode emits just the anchor with the dropdown list-item class, with no
      // wrapper, indentation or newline, so it sits inline inside the parent's list.
      if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        // The profile link is emitted only when the user profile service reports READ access to
        // this user's profile; the profile URL comes from the same service.
        if (((UserProfileService)ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.READ, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
          builderContext.append("<a class=\"fsi__sidebar-dropdown__list__i\" title=\"");
          builderContext.append(((IssueVoter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTitle());
          builderContext.append("\" href=\"");
          builderContext.append(((UserProfileService)ServiceLocator.getBean("userProfileService")).getProfileUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
          builderContext.append("</a>");
        } else {
          // Without read access the escaped display name is written alone, so the voter still
          // appears, just without a link.
          builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
        }
      } else {
        // The default layout wraps the same link-or-name choice in a column-3-item div, raising
        // the indentation for its content and restoring it before the closing tag.
        builderContext.appendIndent();
        builderContext.append("<div class=\"column-3-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          if (((UserProfileService)ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.READ, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
           builderContext.append("<a title=\"");
           builderContext.append(((IssueVoter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTitle());
           builderContext.append("\" href=\"");
           builderContext.append(((UserProfileService)ServiceLocator.getBean("userProfileService")).getProfileUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
           builderContext.append("\">");
           builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
           builderContext.append("</a>");
          } else {
           builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
          }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        
      }
    }
    
  }

  
  

  /**
   * Builds the title from the localized IssueVoter.Voted_for_{issue} message, passing the id read
   * through the Issue persistent class. It uses the issue parameter rather than the user, so the
   * title names whichever issue the caller passed in, which for duplicate voters is the issue they
   * voted on.
   */
  private String getTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueVoter.Voted_for_{issue}", new Object[]{((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getId(((Entity)getTemplateParameters().get("issue")))});
  }

  
}
