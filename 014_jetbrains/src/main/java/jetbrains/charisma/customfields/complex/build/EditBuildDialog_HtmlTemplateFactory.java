package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates EditBuildDialog_HtmlTemplateComponent, either standalone or as a child of a parent component under a
 * reference name with its parameters.
 */
public class EditBuildDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditBuildDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new EditBuildDialog_HtmlTemplateComponent(parent, refName, params);
  }
}
