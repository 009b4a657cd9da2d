package jetbrains.youtrack.commands.facade;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds CommandDialog components.
 */
public class CommandDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommandDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandDialog_HtmlTemplateComponent(parent, name, params);
  }
}
