/*
 * Renders an issue's description as an HTML div. A before-render handler loads the issue's
 * "description" blob into a field, and onEnter gives the "fsi" parameter a default. renderTemplate
 * then writes the div with its state classes and the markup-rendered text. The div's id also
 * serves as the refresh element id, and rendering stops early when tryRenderHidden returns true.
 * The constructors only choose which action controller, parent and template name to pass to
 * TemplateComponent; the forms without a name use "IssueDescription".
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueDescription_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Description text of the issue, set by the before-render handler and read by renderTemplate; a
   * null or empty value means no body is rendered.
   */
  private String description;
  
  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public IssueDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueDescription", templateParameters);
  }
  
  public IssueDescription_HtmlTemplateComponent() {
    super(null, null, "IssueDescription");
  }
  
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Casts the "issue" parameter to Entity and reads its "description" blob as a String, so
        // that parameter must hold an Entity.
        description = PrimitiveAssociationSemantics.getBlobAsString((Entity) IssueDescription_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "description");
      }
    };
  }
  
  @Override
  protected void onEnter() {
    // renderTemplate casts "fsi" to Boolean and unboxes it, so a missing value becomes false here
    // to keep that unboxing from hitting null.
    if (this.getTemplateParameters().get("fsi") == null) {
      this.getTemplateParameters().put("fsi", false);
    }
  }
  
  @Override
  protected void renderTemplate(Map<String, Object> __activeParameters, final TBuilderContext builderContext) {
    // The same labeled input name is used for the refresh target and, after checkId and escaping,
    // for the div's id attribute.
    String refreshElementId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")});
    this.setRefreshElementId(refreshElementId);
    // When tryRenderHidden returns true, nothing more is written in this call.
    if (this.tryRenderHidden(__activeParameters, builderContext, refreshElementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")})));
    builderContext.append("\"");
    // The class list is "description", then optional "description_fsi", a space, then optional
    // "description_empty". For example, fsi true with a null description gives "description
    // description_fsi description_empty".
    builderContext.append(" class=\"description ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.append("description_fsi");
    }
    builderContext.append(" ");
    boolean isDescriptionEmpty = isEmpty_5s6ppq_a0d1a2a1a2(description);
    if (isDescriptionEmpty) {
      builderContext.append("description_empty");
    }
    builderContext.append("\"");
    builderContext.append(" tcd=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    boolean isDescriptionNotEmpty = isNotEmpty_5s6ppq_a0a0a0f0b0c(description);
    if (isDescriptionNotEmpty) {
      // Renders the text with a builder from the markupRenderFactory bean, using the current
      // user's profile settings, the issue as context and the issue's "usesMarkdown" flag as the
      // markdown switch. The result is appended as returned, without HtmlStringUtil.html escaping.
      builderContext.append(((MarkupRenderFactory)ServiceLocator.getBean("markupRenderFactory")).createBuilder().useSettingFromCurrentUserProfile().contextIssue(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).markdown(((Boolean) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null)).booleanValue()).render(description));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  /**
   * Treats null and "" alike as empty. It is the exact negation of the helper below, so a render
   * gets either the empty class or a rendered body, never both.
   */
  public static boolean isEmpty_5s6ppq_a0d1a2a1a2(String p) {
    return p == null || p.length() == 0;
  }
  
  /**
   * Returns true for any non-null string of length one or more; " " counts as not empty because
   * nothing is trimmed.
   */
  public static boolean isNotEmpty_5s6ppq_a0a0a0f0b0c(String p) {
    return p != null && p.length() > 0;
  }
}
