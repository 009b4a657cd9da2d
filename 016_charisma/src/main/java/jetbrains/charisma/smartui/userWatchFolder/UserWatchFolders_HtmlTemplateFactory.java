/*
 * Creates UserWatchFolders components for the template runtime. A component is built either
 * standalone with its default name, or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds UserWatchFolders components.
 */
public class UserWatchFolders_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * No parent and no parameters, so "folder" is absent and no list entry is marked as selected.
   */
  public TemplateComponent create() {
    return new UserWatchFolders_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserWatchFolders_HtmlTemplateComponent(parent, name, params);
  }
}
