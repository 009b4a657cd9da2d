/*
 * Factory that creates FullScreenStatusLine_HtmlTemplateComponent instances, either with the
 * default template name and no parameters or under a given parent, name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FullScreenStatusLine_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FullScreenStatusLine_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FullScreenStatusLine_HtmlTemplateComponent(parent, name, params);
  }
}
