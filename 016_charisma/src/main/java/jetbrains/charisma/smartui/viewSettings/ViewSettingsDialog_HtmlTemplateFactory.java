/*
 * Creates ViewSettingsDialog components for the template runtime. A component is built either
 * standalone under its default name, or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds ViewSettingsDialog components.
 */
public class ViewSettingsDialog_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * No parent and no parameters; the dialog stays hidden until showDlg is called.
   */
  public TemplateComponent create() {
    return new ViewSettingsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewSettingsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
