/*
 * Supplies Dashboard root template components to the template runtime. One method makes a bare
 * component, and the other makes one attached to a parent under a reference name with the given
 * parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates Dashboard_RootHtmlTemplateComponent instances.
 */
public class Dashboard_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Dashboard_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Dashboard_RootHtmlTemplateComponent(parent, name, params);
  }
}
