/*
 * Creates AttachmentPanel_HtmlTemplateComponent instances for the template runtime, either
 * standalone under its default name or attached to a parent under a given reference name with
 * parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds AttachmentPanel components.
 */
public class AttachmentPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AttachmentPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AttachmentPanel_HtmlTemplateComponent(parent, name, params);
  }
}
