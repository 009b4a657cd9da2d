package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.smartui.layout.PageLayout;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The layout of the print page: the page document around the root. Layout parameters: "title";
 * "fsi", true when one issue is printed (the body then gets the "print_fsi" class too), false for
 * a list of issues.
 */
public class PrintLayout_LayoutComponent extends LayoutComponent {
  public PrintLayout_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "PrintLayout", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    PageLayout.render(this, templateParameters, Boolean.TRUE.equals(templateParameters.get("fsi")) ? "print print_fsi" : "print", null, builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    PageLayout.buildTree(this, builderContext);
  }
}
