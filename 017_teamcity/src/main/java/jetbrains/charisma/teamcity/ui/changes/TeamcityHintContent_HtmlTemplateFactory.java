/*
 * Creates TeamcityHintContent template components: create() returns a parentless component with
 * the default template name, and the three-argument form binds a new component to a parent, name
 * and parameters.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityHintContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TeamcityHintContent_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TeamcityHintContent_HtmlTemplateComponent(parent, name, params);
  }
}
