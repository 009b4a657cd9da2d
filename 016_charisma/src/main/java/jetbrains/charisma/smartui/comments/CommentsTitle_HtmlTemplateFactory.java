/*
 * Supplies CommentsTitle components to the template runtime. The no-argument create gives a
 * stand-alone component with no parameters. The other create attaches a new component under the
 * given parent, with its name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds CommentsTitle components.
 */
public class CommentsTitle_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommentsTitle_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentsTitle_HtmlTemplateComponent(parent, name, params);
  }
}
