/*
 * Renders a component whose single child is an IndexedColorPicker registered as "cp". The child
 * receives this component's "index" parameter as "current", plus a sample letter, a CSS class and
 * a setter closure. When the user picks a colour, the setter writes the new index back into this
 * component's "index" parameter, so the next render shows it as current. renderTemplate produces
 * output, and doBuildComponentTree builds the same child structure without output. Both reuse an
 * existing "cp" child with refreshed parameters when the context has one. The constructors differ
 * only in which controller, parent, name and parameters they pass, with "FieldStyleSelector" as
 * the default template name.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.smartui.colorPicker.IndexedColorPicker_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class FieldStyleSelector_HtmlTemplateComponent extends TemplateComponent {

  public FieldStyleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldStyleSelector", templateParameters);
  }

  public FieldStyleSelector_HtmlTemplateComponent() {
    super(null, null, "FieldStyleSelector");
  }

  /**
   * Builds the child parameters fresh on every render, so the picker always sees the current index
   * and a setter bound to this instance.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("sampleLetter", "c");
    childTemplateParameters.put("current", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("index"));
    childTemplateParameters.put("setter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createColorSetter());
    childTemplateParameters.put("cssClass", "watchFolderDlg__picker");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponentcp;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cp";
      // Reusing the previous "cp" child keeps its component identity across renders; only its
      // parameters are replaced.
      childTemplateComponentcp = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponentcp == null) {
        childTemplateComponentcp = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponentcp.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the picker is created standalone, with no controller or
      // parent.
      childTemplateComponentcp = new IndexedColorPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // Gives the child the reference name "cp" in both branches.
    childTemplateComponentcp.setRefName("cp");
    TemplateComponent currentParent = builderContext.getCurrentTemplateComponent();
    // Registers the child under its template name so later renders can find it again as the old
    // child.
    if (currentParent != null) {
      currentParent.addChildTemplateComponent(childTemplateComponentcp.getTemplateName(), childTemplateComponentcp);
    }

    // The child renders into the same builder context, between this component's indent and
    // trailing newline.
    TemplateComponent.buildTemplateComponent(childTemplateComponentcp, builderContext);
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's parameter and reuse logic but only assembles the component tree, then
   * recurses into the child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("sampleLetter", "c");
    childTemplateParameters.put("current", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("index"));
    childTemplateParameters.put("setter", ((FieldStyleSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createColorSetter());
    childTemplateParameters.put("cssClass", "watchFolderDlg__picker");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponentcp;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cp";
      childTemplateComponentcp = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponentcp != null) {
        childTemplateComponentcp.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponentcp = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponentcp.getTemplateName(), childTemplateComponentcp);
    } else {
      // The standalone child here uses the parameters-only constructor, unlike the four-argument
      // call in renderTemplate.
      childTemplateComponentcp = new IndexedColorPicker_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponentcp, builderContext);
  }

  /**
   * Invoking the returned closure with 5 stores "index" = 5 in this component's parameters, which
   * the next render passes to the picker as "current".
   */
  public _FunctionTypes._void_P1_E0<? super Integer> createColorSetter() {
    return new _FunctionTypes._void_P1_E0<Integer>() {
      public void invoke(Integer index) {
        FieldStyleSelector_HtmlTemplateComponent.this.getTemplateParameters().put("index", index);
      }
    };
  }

}
