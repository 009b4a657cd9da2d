/*
 * Creates EditWatchFolderDialog template components for the template runtime: a standalone one
 * when called without arguments, or one attached to a parent under a reference name with the given
 * parameters.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds EditWatchFolderDialog components.
 */
public class EditWatchFolderDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditWatchFolderDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditWatchFolderDialog_HtmlTemplateComponent(parent, name, params);
  }
}
