package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds AttachActions components.
 */
public class AttachActions_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AttachActions_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AttachActions_HtmlTemplateComponent(parent, name, params);
  }
}
