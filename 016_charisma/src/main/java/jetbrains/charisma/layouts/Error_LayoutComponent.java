package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.charisma.smartui.layout.PageLayout;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The layout of the error pages: the page document with the root inside a block of the class
 * given as layout parameter "rootClass" (e.g. "errorPage error403"). Layout parameter: "title".
 */
public class Error_LayoutComponent extends LayoutComponent {
  public Error_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "Error", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    String rootClass = (String) templateParameters.get("rootClass");
    PageLayout.render(this, templateParameters, "error", rootClass == null ? "errorPage" : rootClass, builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    PageLayout.buildTree(this, builderContext);
  }
}
