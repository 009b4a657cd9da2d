/*
 * Creates ShortcutsDialog template components, either with no parent or attached under a parent
 * component with a ref name and a parameter map.
 */
package jetbrains.charisma.smartui.help;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds ShortcutsDialog components.
 */
public class ShortcutsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ShortcutsDialog_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and params on to the constructor unchanged.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ShortcutsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
