package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates EditEnumValueDialog_HtmlTemplateComponent, either standalone or as a child of a parent component under a
 * reference name with its parameters.
 */
public class EditEnumValueDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditEnumValueDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new EditEnumValueDialog_HtmlTemplateComponent(parent, refName, params);
  }
}
