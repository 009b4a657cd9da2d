/*
 * Supplies FieldStyleSelector components to the template framework, either standalone with the
 * default template name or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FieldStyleSelector_HtmlTemplateFactory implements ITemplateFactory {

  public FieldStyleSelector_HtmlTemplateFactory() {

  }

  public TemplateComponent create() {
    return new FieldStyleSelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FieldStyleSelector_HtmlTemplateComponent(parent, name, params);
  }

}
