// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

/**
 * The frame of a page (head, header, footer) with the page's root component nested in it.
 */
public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nestedTemplateComponent;

  public LayoutComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TemplateComponent getNestedTemplateComponent() {
    return nestedTemplateComponent;
  }

  public void setNestedTemplateComponent(TemplateComponent nestedTemplateComponent) {
    this.nestedTemplateComponent = nestedTemplateComponent;
  }
}
