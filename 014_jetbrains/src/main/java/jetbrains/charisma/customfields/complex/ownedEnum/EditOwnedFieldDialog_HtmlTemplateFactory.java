package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates EditOwnedFieldDialog_HtmlTemplateComponent, either standalone or as a child of a parent component under a
 * reference name with its parameters.
 */
public class EditOwnedFieldDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditOwnedFieldDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new EditOwnedFieldDialog_HtmlTemplateComponent(parent, refName, params);
  }
}
