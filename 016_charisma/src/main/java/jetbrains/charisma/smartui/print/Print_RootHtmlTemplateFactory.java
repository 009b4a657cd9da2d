/*
 * Creates Print root components, either with no parent or under a given parent with the given name
 * and parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates Print_RootHtmlTemplateComponent instances.
 */
public class Print_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Print_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Print_RootHtmlTemplateComponent(parent, name, params);
  }
}
