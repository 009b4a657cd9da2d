package jetbrains.charisma.smartui.layout;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The layout of the issue pages (issue list, saved search, tag, full-screen issue): the page
 * document around the root; the root writes the header and the rest. Layout parameters: "title",
 * "bodyClassName" (e.g. "fsi-view" for the full-screen issue).
 */
public class SmartUI_LayoutComponent extends LayoutComponent {
  public SmartUI_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "SmartUI", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    String bodyClass = (String) templateParameters.get("bodyClassName");
    PageLayout.render(this, templateParameters, bodyClass == null ? "smartui" : "smartui " + bodyClass, null, builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    PageLayout.buildTree(this, builderContext);
  }
}
