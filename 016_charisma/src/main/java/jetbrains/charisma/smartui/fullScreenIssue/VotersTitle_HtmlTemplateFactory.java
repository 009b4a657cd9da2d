/*
 * Factory that gives the template runtime new VotersTitle_HtmlTemplateComponent instances, either
 * standalone with no arguments or attached to a parent with a reference name and a parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VotersTitle_HtmlTemplateFactory implements ITemplateFactory {
  public VotersTitle_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new VotersTitle_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new VotersTitle_HtmlTemplateComponent(parent, refName, params);
  }
}
