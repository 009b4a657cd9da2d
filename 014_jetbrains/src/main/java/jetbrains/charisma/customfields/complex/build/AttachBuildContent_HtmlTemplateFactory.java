/*
 * Lets the template runtime create AttachBuildContent components, either standalone under the
 * default template name or attached to a parent with a given name and parameter map.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AttachBuildContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AttachBuildContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new AttachBuildContent_HtmlTemplateComponent(parent, name, params);
  }
}
