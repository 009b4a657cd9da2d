/*
 * Creates Votes_HtmlTemplateComponent instances, either with the "Votes" ref name and no parent,
 * or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds Votes components.
 */
public class Votes_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Votes_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Votes_HtmlTemplateComponent(parent, name, params);
  }
}
