/*
 * Creates WatcherDetails components for the template framework, either with the default
 * "WatcherDetails" name and no parent, or attached to a given parent with a method name and
 * parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatcherDetails_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new WatcherDetails_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String methodName, Map<String, Object> params) {
    return new WatcherDetails_HtmlTemplateComponent(parent, methodName, params);
  }
}
