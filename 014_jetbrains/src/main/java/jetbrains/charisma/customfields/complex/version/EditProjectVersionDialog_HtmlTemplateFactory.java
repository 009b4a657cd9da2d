package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates EditProjectVersionDialog_HtmlTemplateComponent, either standalone or as a child of a parent component under a
 * reference name with its parameters.
 */
public class EditProjectVersionDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditProjectVersionDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new EditProjectVersionDialog_HtmlTemplateComponent(parent, refName, params);
  }
}
