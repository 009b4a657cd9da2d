/*
 * Creates IssueWatchersList components for the template runtime, either standalone with default
 * naming or attached to a parent under a given name with given parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueWatchersList_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueWatchersList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueWatchersList_HtmlTemplateComponent(parent, name, params);
  }
}
