/*
 * The layout that the administration pages are wrapped in, registered under the name "SmartAdmin".
 * Rendering hands the work to PageLayout.render, with the "smartadmin" name and null as the fourth
 * argument. Building the component tree hands it to PageLayout.buildTree.
 */
package jetbrains.charisma.smartadmin.common;

import java.util.Map;

import jetbrains.charisma.smartui.layout.PageLayout;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The layout of the administration pages: the page document around the root. Layout parameter:
 * "title".
 */
public class SmartAdmin_LayoutComponent extends LayoutComponent {
  public SmartAdmin_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "SmartAdmin", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The template parameters include the "title" that a page set through fillLayoutParameters.
    PageLayout.render(this, templateParameters, "smartadmin", null, builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    PageLayout.buildTree(this, builderContext);
  }
}
