package jetbrains.charisma.customfields.complex.state;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates EditStateDialog_HtmlTemplateComponent, either standalone or as a child of a parent component under a
 * reference name with its parameters.
 */
public class EditStateDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditStateDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new EditStateDialog_HtmlTemplateComponent(parent, refName, params);
  }
}
