/*
 * Creates Watcher_HtmlTemplateComponent instances, either on their own with the default template
 * name or attached to a parent under a given name with parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Watcher_HtmlTemplateFactory implements ITemplateFactory {
  public Watcher_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Watcher_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplate, String name, Map<String, Object> templateParameters) {
    return new Watcher_HtmlTemplateComponent(parentTemplate, name, templateParameters);
  }
}
