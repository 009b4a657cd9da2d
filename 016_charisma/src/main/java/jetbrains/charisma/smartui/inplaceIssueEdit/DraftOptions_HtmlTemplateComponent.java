/*
 * Renders the draft controls for an issue being edited: a link that opens a new issue in the same
 * project, a nested drafts menu, a "draft saved" notice and a clear button. Callers pass the
 * template parameters "issue", "onDraftReset" and optionally "allowRegularUiUpdate". onEnter fills
 * in the boolean before renderTemplate reads it. renderTemplate writes the markup and, partway
 * through, creates or reuses the "menu" child (DraftsMenu) and builds it into the same output.
 * doBuildComponentTree sets up that child without writing markup, and initEventHandlers ties the
 * clear button's click to the caller's reset callback.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings("unused")
public class DraftOptions_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Every constructor passes its arguments to TemplateComponent. The variants differ only in which
   * of action controller, parent and parameters they supply; a null stands for any that is
   * omitted.
   */
  public DraftOptions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftOptions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DraftOptions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DraftOptions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use: no controller and no parent, with the template name fixed to "DraftOptions".
   */
  public DraftOptions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DraftOptions", templateParameters);
  }

  public DraftOptions_HtmlTemplateComponent() {
    super(null, null, "DraftOptions");
  }

  /**
   * The "clearButton" click handler casts "onDraftReset" to a no-argument callback and invokes it.
   * That parameter must therefore hold a _void_P0_E0 whenever a click can arrive.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("clearButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onDraftReset")).invoke();
      }
    }));
  }

  /**
   * Defaults the flag to false when the caller omits it. renderTemplate unboxes it with a direct
   * Boolean cast, which fails on null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id, "clearDraftMsg", is registered as the refresh target so this block can
    // be re-rendered on its own. If tryRenderHidden returns true, the method emits nothing
    // further.
    String id = ParameterUtil.getParameterString("clearDraftMsg");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("clearDraftMsg")));
    builderContext.append("\" class=\"draft ");
    // Adds the "draft_bordered" modifier only when allowRegularUiUpdate is true. onEnter
    // guarantees the value is never null here.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("draft_bordered");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"draft_r\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newDraft"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newDraft"))));
    builderContext.append("\"");
    builderContext.append(" class=\"draft__list__action draft__list__action_first\"");
    builderContext.append(" href=\"");
    // The link points at the NewIssue template. Its "project" query parameter is set to the
    // shortName of the current issue's project, so the new issue starts in the same project.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{
      new QueryParameter("project", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
    })));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DraftOptions.New_draft", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // The child menu receives only the issue. Any other parameter it needs has to be added here
    // and in doBuildComponentTree.
    Map<String, Object> childTemplateParameters;
    childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));


    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // If a "menu" child from an earlier render exists, it is reused with fresh parameters;
    // otherwise a DraftsMenu is created under the current component. With no current component, a
    // detached child is built with no controller, parent or name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "menu";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new DraftsMenu_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new DraftsMenu_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // Fixing the ref name to "menu" lets this child be found under that name on later renders and
    // refreshes.
    childTemplateComponent.setRefName("menu");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), (TemplateComponent) childTemplateComponent);
    }

    // The child is built into the same builder context, so its markup lands inside the "draft_r"
    // div right after the New link.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The saved notice appears only for a draft whose created and updated timestamps differ,
    // compared down to milliseconds. For example, created 1000 and updated 1000 shows nothing,
    // while updated 5000 shows it. The updated time is converted to the current user's profile
    // time zone and printed with the "optimalPrecise" format in the localizer's locale.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), CompareType.NE, (Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), DateTimeFieldType.millisOfSecond())) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ClearDraft.Draft_saved_{0}", builderContext, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("optimalPrecise"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    }
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"action\"");
    // The href "javascript:void(0)" keeps the click from navigating. The action comes from the
    // "clearButton" event handler registered in initEventHandlers.
    builderContext.append(" href=\"javascript:void(0)\">");
    // The label is computed by getClearLabel on the current component, which is cast to this
    // class.
    builderContext.append(HtmlStringUtil.html(((DraftOptions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClearLabel()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "menu" child as renderTemplate without emitting markup: it reuses or creates
   * the DraftsMenu and registers it with the current component. With no current component, it uses
   * the parameters-only constructor instead.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "menu";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new DraftsMenu_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }

      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), (TemplateComponent) childTemplateComponent);
    } else {
      childTemplateComponent = new DraftsMenu_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns the localized "ClearDraft.Clear_draft" text when the issue is a draft and
   * "ClearDraft.Clear" otherwise. The issue entity is resolved to its IssueImpl to make that
   * check.
   */
  public String getClearLabel() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) getTemplateParameters().get("issue")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ClearDraft.Clear_draft") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ClearDraft.Clear");
  }

}
