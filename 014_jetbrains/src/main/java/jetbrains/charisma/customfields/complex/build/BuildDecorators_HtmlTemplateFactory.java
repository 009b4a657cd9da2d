/*
 * Creates BuildDecorators HTML template components for the template runtime.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BuildDecorators_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * Uses the default template name and has no parent or parameters.
   */
  public TemplateComponent create() {
    return new BuildDecorators_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, name and parameters straight through.
   */
  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new BuildDecorators_HtmlTemplateComponent(parent, name, params);
  }
}
