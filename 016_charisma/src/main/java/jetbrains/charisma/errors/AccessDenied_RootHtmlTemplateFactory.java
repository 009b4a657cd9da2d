/*
 * Creates AccessDenied page components for the template framework: with defaults when called
 * without arguments, or under a given parent, name and parameters.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AccessDenied_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new AccessDenied_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AccessDenied_RootHtmlTemplateComponent(parent, name, params);
  }
}
