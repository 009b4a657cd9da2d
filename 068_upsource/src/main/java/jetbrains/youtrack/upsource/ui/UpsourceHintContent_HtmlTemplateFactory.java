/*
 * Lets the template runtime create UpsourceHintContent components: the no-argument create builds a
 * standalone component with the default name, and the three-argument create attaches one to a
 * parent under the given name and parameters.
 */
package jetbrains.youtrack.upsource.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UpsourceHintContent_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new UpsourceHintContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UpsourceHintContent_HtmlTemplateComponent(parent, name, params);
  }
}
