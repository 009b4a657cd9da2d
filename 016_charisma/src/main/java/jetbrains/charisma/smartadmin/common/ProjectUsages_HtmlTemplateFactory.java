/*
 * Creates ProjectUsages template components. Each one is either standalone with default naming, or
 * attached to a parent under a given input name with its template parameters, which supply the
 * projects and optional css values the component renders.
 */
package jetbrains.charisma.smartadmin.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectUsages_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ProjectUsages_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String inputName, Map<String, Object> templateParams) {
    return new ProjectUsages_HtmlTemplateComponent(parent, inputName, templateParams);
  }
}
