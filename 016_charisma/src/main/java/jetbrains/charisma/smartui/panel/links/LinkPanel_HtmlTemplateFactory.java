/*
 * Implements ITemplateFactory by building a new LinkPanel_HtmlTemplateComponent on each call, with
 * no arguments or under a parent with a name and parameters.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds LinkPanel components.
 */
public class LinkPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new LinkPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new LinkPanel_HtmlTemplateComponent(parent, name, params);
  }
}
