/*
 * Lets the template runtime create UserInfo components either standalone, named UserInfo with no
 * parent, or as a named child of a parent with its own parameter map.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserInfo_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UserInfo_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new UserInfo_HtmlTemplateComponent(parent, name, parameters);
  }
}
