/*
 * Renders the submit button of the in-place issue editor as HTML into a TBuilderContext. onEnter
 * first replaces missing "allowRegularUiUpdate", "isNew" and "visibleByDefault" parameters with
 * false, because renderTemplate and getSubmitLabel cast the first two to Boolean and would throw
 * NullPointerException on unboxing a null. renderTemplate works out the element id, returns early
 * if the component is rendered hidden, and otherwise writes a button element. Its title and CSS
 * classes depend on allowRegularUiUpdate and on the optional "mandatoryFieldError" function. The
 * button text comes from getSubmitLabel.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueSubmitButton_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Component-parented constructors pass a null action controller; the controller-based ones pass
   * a null parent.
   */
  public IssueSubmitButton_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSubmitButton_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueSubmitButton_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueSubmitButton_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a name use the template name "IssueSubmitButton".
   */
  public IssueSubmitButton_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSubmitButton", templateParameters);
  }

  public IssueSubmitButton_HtmlTemplateComponent() {
    super(null, null, "IssueSubmitButton");
  }

  protected void onEnter() {
    // Only absent (null) entries get a default; a value the caller supplied, including true, is
    // left as is.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    if (getTemplateParameters().get("isNew") == null) {
      getTemplateParameters().put("isNew", false);
    }
    if (getTemplateParameters().get("visibleByDefault") == null) {
      getTemplateParameters().put("visibleByDefault", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The id is resolved from the "id" parameter, the labeled input name "submitButton" and the
    // "issue" entity, and is registered as the element to refresh.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, nothing of the button is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();

    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue entity converted to a string by the typeConvertManager bean,
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id attribute is checked through checkId with the same three inputs used at the top of
    // the method.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");

    builderContext.append(" title=\"");
    // The title is the text returned by the mandatoryFieldError function when that function is
    // present and returns non-null (it is invoked twice). Otherwise it is the presentation of the
    // "SubmitIssueEdit" key stroke. For example, a function returning "Summary is required" puts
    // that text in the title.
    builderContext.append(HtmlStringUtil.html((builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError") != null && ((_FunctionTypes._return_P0_E0<? extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError")).invoke() != null ? ((_FunctionTypes._return_P0_E0<? extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError")).invoke() : ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getPresentation())));
    builderContext.append("\"");
    // Each optional class is followed by a space, whether it is written or not. With regular
    // update on and no error, the attribute is "jt-button ring-btn ring-btn_blue  ". With regular
    // update off and an error, it is "jt-button   submit-btn ring-btn_disabled".
    builderContext.append(" class=\"jt-button ");
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("ring-btn");
    }
    builderContext.append(" ");
    // The blue style needs regular update on and no pending mandatory-field error, so it never
    // appears together with ring-btn_disabled.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") && ((builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError") == null) || ((_FunctionTypes._return_P0_E0<? extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError")).invoke() == null)) {
      builderContext.append("ring-btn_blue");
    }
    builderContext.append(" ");
    // submit-btn is written exactly when ring-btn is not.
    if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("submit-btn");
    }
    builderContext.append(" ");
    // This is the same error test as the title uses, so a disabled-looking button always shows the
    // error text as its tooltip.
    if ((builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError") != null && ((_FunctionTypes._return_P0_E0<? extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError")).invoke() != null)) {
      builderContext.append("ring-btn_disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(((IssueSubmitButton_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getSubmitLabel());
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();

  }

  /**
   * "isNew" true selects the localized "EditIssue.Create_Issue" label, and false selects
   * "EditIssue.Submit". It relies on onEnter having replaced a missing value.
   */
  private String getSubmitLabel() {
    return ((Boolean) getTemplateParameters().get("isNew")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Create_Issue", new Object[]{}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Submit", new Object[]{});
  }

}
