/*
 * Supplies MultiBundleSelectorEditor_HtmlTemplateComponent instances to the template machinery,
 * either on their own or attached to a parent component, with the field name and local context
 * passed straight through.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultiBundleSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public MultiBundleSelectorEditor_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MultiBundleSelectorEditor_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String field, final Map<String, Object> localContext) {
    return new MultiBundleSelectorEditor_HtmlTemplateComponent(parent, field, localContext);
  }
}
