package jetbrains.charisma.smartui.login;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates Login_RootHtmlTemplateComponent instances.
 */
public class Login_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Login_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Login_RootHtmlTemplateComponent(parent, name, params);
  }
}
