/*
 * Renders the collapsible description preview of an issue edit form. The open or closed state is
 * kept in the current user's display profile, not in the component. onEnter fills in false
 * defaults for two Boolean parameters that the render unboxes. The toggle handler flips the
 * profile flag and refreshes. When the preview is open, renderTemplate renders the "description"
 * parameter as markup in the context of "issue", or shows a placeholder. Callers push new text
 * through refresh, which stores the parameters and queues a re-render.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.service.UserProfileService;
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
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePreview_HtmlTemplateComponent extends TemplateComponent {
  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePreview", templateParameters);
  }

  public IssuePreview_HtmlTemplateComponent() {
    super(null, null, "IssuePreview");
  }

  @Override
  protected void initEventHandlers() {
    // Each click flips showEditIssuePreview on the current user's display profile and re-renders
    // this component. The next render then reads the new state.
    addEventHandler(new TemplateEventHandler(getWidget("togglePreview").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DisplayUserProfile profile = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        profile.setShowEditIssuePreview(!profile.isShowEditIssuePreview());
        Widget.addCommandResponseSafe(IssuePreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssuePreview_HtmlTemplateComponent.this));
      }
    }));

  }

  /**
   * Defaults usesMarkdown and allowRegularUiUpdate to false only when they are absent, so values
   * passed in by the caller are kept. Without these defaults, the Boolean casts in renderTemplate
   * would unbox null and throw.
   */
  @Override
  protected void onEnter() {
    // <If> statement
    boolean condition0;
    {
      Object val = getTemplateParameters().get("usesMarkdown");
      condition0 = (val == null);
    }
    if (condition0) {
      getTemplateParameters().put("usesMarkdown", false);
    }
    // end <If>
    // <If> statement
    boolean condition1;
    {
      Object val = getTemplateParameters().get("allowRegularUiUpdate");
      condition1 = (val == null);
    }
    if (condition1) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // end <If>
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the "issue" entity. It is set as the refresh target before
    // the hidden check, and it is reused as the div id below.
    String id = (String)ParameterUtil.getParameterString("issuePreview", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // <div> element
    builderContext.appendIndent();
    builderContext.append("<div");
    // put id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issuePreview", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    // <If> statement
    boolean condition0 = !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    if (condition0) {
      builderContext.append(" class=\"issue-preview\"");
    }
    // end <If>
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // <If> statement
    boolean condition1;
    {
      // The state is read from the current user's profile at render time, which makes the toggle
      // persist across renders.
      DisplayUserProfile prof = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      condition1 = !(prof.isShowEditIssuePreview());
    }
    // In the collapsed state only the toggler is written, with a right caret and the Show_preview
    // text.
    if (condition1) {
      // <span> element
      builderContext.appendIndent();
      builderContext.append("<span");
      // addTemplateReference
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("togglePreview"));
      builderContext.append("\"");
      // addTemplateParamAttributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // put id
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("togglePreview"))));
      builderContext.append("\"");
      // other parameters
      builderContext.append(" class=\"edit-issue-form__i__toggler\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // <span> element
      builderContext.appendIndent();
      builderContext.append("<span");
      // other parameters
      builderContext.append(" class=\"ring-font-icon ring-font-icon_caret-right\">");

      builderContext.append("</span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuePreview.Show_preview", builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // </span>
    } else {
      // <span> element
      builderContext.appendIndent();
      // In the expanded state the toggler shows a down caret and the Hide_preview text, followed
      // by the content.
      builderContext.append("<span");
      // addTemplateReference
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("togglePreview"));
      builderContext.append("\"");
      // addTemplateParamAttributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // put id
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("togglePreview"))));
      builderContext.append("\"");
      // other parameters
      builderContext.append(" class=\"edit-issue-form__i__toggler\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // <span> element
      builderContext.appendIndent();
      builderContext.append("<span");
      // other parameters
      builderContext.append(" class=\"ring-font-icon ring-font-icon_caret-down\">");

      builderContext.append("</span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuePreview.Hide_preview", builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // </span>
      // <If> statement
      boolean condition2;
      {
        // The profile is read again here, and the content is written only when the flag is set.
        DisplayUserProfile prof1 = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        condition2 = prof1.isShowEditIssuePreview();
      }
      if (condition2) {
        // <If> statement
        boolean condition3 = isNotEmpty_oe9cd0_a0a0a0a0a9a0a0a0a7a2a2((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description"));
        if (condition3) {
          // <table> element
          builderContext.appendIndent();
          builderContext.append("<table");
          // other parameters
          builderContext.append(" class=\"issue-preview__content\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // <tr> element
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // <td> element
          builderContext.appendIndent();
          builderContext.append("<td>");

          // The markup builder uses the current user's profile settings, the issue as context, and
          // the usesMarkdown flag. Its output is appended as-is, without the html escaping applied
          // to the placeholder text.
          builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).markdown(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("usesMarkdown"))).render((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description")));

          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          // </tr>
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</table>");
          builderContext.appendNewLine();
          // </table>
        } else {
          // <div> element
          builderContext.appendIndent();
          // The localized placeholder is html-escaped before it is appended.
          builderContext.append("<div");
          // other parameters
          builderContext.append(" class=\"issue-preview__empty\">");

          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueDescription.No_description")));

          builderContext.append("</div>");
          builderContext.appendNewLine();
          // </div>
        }
        // end <If>
      }
      // end <If>
    }
    // end <If>
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // </div>
  }

  /**
   * Overwrites the summary, description and usesMarkdown parameters, then queues a refresh so the
   * preview re-renders with the new values.
   */
  public void refresh(String summary, String description, boolean usesMarkdown) {
    getTemplateParameters().put("summary", summary);
    getTemplateParameters().put("description", description);
    getTemplateParameters().put("usesMarkdown", usesMarkdown);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Returns false for null and for "", and true for any string with at least one character, such
   * as "a".
   */
  public static boolean isNotEmpty_oe9cd0_a0a0a0a0a9a0a0a0a7a2a2(String str) {
    return str != null && str.length() > 0;
  }

}
