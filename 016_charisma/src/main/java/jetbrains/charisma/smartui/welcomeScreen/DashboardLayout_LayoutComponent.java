/*
 * Wraps a page's root component in the shared page layout. Rendering and tree building both go to
 * PageLayout, which gets this component as the layout being drawn, so this class writes no markup
 * of its own.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.smartui.layout.PageLayout;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The layout of the dashboard and of the new issue page: the page document around the root.
 * Layout parameter: "title".
 */
public class DashboardLayout_LayoutComponent extends LayoutComponent {
  public DashboardLayout_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "DashboardLayout", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Every page using this layout renders with the same fixed style string, and the null argument
    // is handed to PageLayout unchanged.
    PageLayout.render(this, templateParameters, "smartui dashboard", null, builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    PageLayout.buildTree(this, builderContext);
  }
}
