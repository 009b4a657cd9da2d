/*
 * Factory through which the template runtime builds Issue_RootHtmlTemplateComponent instances. The
 * no-argument create builds one standalone, and the other create attaches it to a parent component
 * under a name with a parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Issue_RootHtmlTemplateFactory implements ITemplateFactory {
  public Issue_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Issue_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Issue_RootHtmlTemplateComponent(parent, name, params);
  }
}
