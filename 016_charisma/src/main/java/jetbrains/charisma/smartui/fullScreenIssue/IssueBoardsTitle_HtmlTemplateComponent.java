/*
 * Renders the header row of the boards sidebar section. The row holds a localized "Boards" label
 * with an embedded counter span, which IssueBoardsList.updateCount fills through its boardCounts
 * id. For users with UPDATE_ISSUE permission in the issue's project, it also holds an add-board
 * button. The allowRegularUiUpdate parameter defaults to false in onEnter. When true, it adds the
 * toggler class, a caret icon, the yt-action class and the counter class. The component keeps no
 * state of its own: every input comes from template parameters or from beans looked up through
 * ServiceLocator.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.IssueBoardsProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueBoardsTitle_HtmlTemplateComponent extends TemplateComponent {

  public IssueBoardsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueBoardsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueBoardsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueBoardsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueBoardsTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueBoardsTitle", templateParameters);
  }

  public IssueBoardsTitle_HtmlTemplateComponent() {
    super(null, null, "IssueBoardsTitle");
  }

  @Override
  protected void onEnter() {
    // The default matters because renderTemplate casts this parameter to Boolean and unboxes it
    // three times, and a null would fail there.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses the "id" parameter if given, otherwise the full labeled input name for boardsTitle. It
    // also serves as the refresh target.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("boardsTitle")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("boardsTitle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("boardsTitle")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // When allowRegularUiUpdate is false the inner div gets an empty class attribute rather than
    // none.
    builderContext.append((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") ? "fsi__sidebar-dropdown__list-toggler" : "");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The caret icon appears only in toggle mode.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-right fsi__sidebar-dropdown__list-toggler__icon\"></span>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append(" class=\"yt-action\"");
    }
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueBoardsTitle._Boards", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // This builder is passed as a message argument, so the counter span lands wherever the
      // localized "Boards" text places it. The span holds a non-breaking space until the count
      // script replaces its text.
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span");
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
          builderContext.append(" class=\"ring-tabs__btn__counter\"");
        }
        builderContext.append(" id=\"");
        // The id is checked with no extra arguments, so it stays boardCounts, the selector that
        // updateCount's script targets.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("boardCounts", new Object[]{})));
        builderContext.append("\">&nbsp;</span>");
      }

    }
    });
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Gets the current user from the currentUser bean and the project from the issue's to-one
    // "project" link. The add-board button is rendered only when that user holds UPDATE_ISSUE in
    // that project.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_ISSUE, AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addBoard"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the provider's board command prefix, converted to a string by
      // typeConvertManager and then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((IssueBoardsProvider) ServiceLocator.getBean("issueBoardsProvider")).getBoardCommandPrefix())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The button id combines the addBoard labeled name with the command prefix.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addBoard"), ((IssueBoardsProvider) ServiceLocator.getBean("issueBoardsProvider")).getBoardCommandPrefix()})));
      builderContext.append("\"");
      builderContext.append(" class=\"yt-icon__add\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_add attach-wrapper__action_icon\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // Closes the inner toggler div. The next decrease closes the outer div that carries the
    // refresh id.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
