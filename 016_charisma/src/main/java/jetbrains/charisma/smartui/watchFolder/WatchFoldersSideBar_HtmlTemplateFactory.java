/*
 * Supplies WatchFoldersSideBar template components to the template runtime. The no-argument method
 * makes a component with no parent, and the other makes one attached to a parent under a reference
 * name with its parameters.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds WatchFoldersSideBar components.
 */
public class WatchFoldersSideBar_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new WatchFoldersSideBar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WatchFoldersSideBar_HtmlTemplateComponent(parent, name, params);
  }
}
