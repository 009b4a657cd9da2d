package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds BuildFieldSelectorEditor components.
 */
public class BuildFieldSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BuildFieldSelectorEditor_HtmlTemplateComponent(null, null, "BuildFieldSelectorEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BuildFieldSelectorEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
