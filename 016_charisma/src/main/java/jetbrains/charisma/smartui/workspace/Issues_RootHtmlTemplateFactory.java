/*
 * Creates Issues root template components, either with defaults or with a given parent, name and
 * parameter map.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Issues_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new Issues_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Issues_RootHtmlTemplateComponent(parent, name, params);
  }

}
