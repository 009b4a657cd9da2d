/*
 * Lets the template runtime create UserGroup components either standalone, named UserGroup with no
 * parent, or as a named child of a parent with its own parameter map.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserGroup_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UserGroup_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new UserGroup_HtmlTemplateComponent(parent, name, parameters);
  }
}
