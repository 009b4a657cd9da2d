/*
 * Creates Search page components, either with the default name and no parent or attached to a
 * given parent under a given name and parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Search_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Search_RootHtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Search_RootHtmlTemplateComponent(parent, name, params);
  }
}
