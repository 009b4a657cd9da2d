/*
 * Implements ITemplateFactory by building a new TagsPanel_HtmlTemplateComponent on each call, with
 * no arguments or under a parent with a name and parameters.
 */
package jetbrains.charisma.smartui.panel.tags;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds TagsPanel components.
 */
public class TagsPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TagsPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TagsPanel_HtmlTemplateComponent(parent, name, params);
  }
}
