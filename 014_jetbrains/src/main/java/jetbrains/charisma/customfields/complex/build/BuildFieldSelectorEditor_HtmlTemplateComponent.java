package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleSelectorEditor_HtmlTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * The editor of single-build fields: one of the builds of the field's bundle, chosen as the
 * elements of the other bundle fields are.
 */
public class BuildFieldSelectorEditor_HtmlTemplateComponent extends SingleBundleSelectorEditor_HtmlTemplateComponent {
  public BuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }
}
