// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.List;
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

  /**
   * The nested page root belongs to the layout even when the layout does not add it as a child.
   */
  List<TemplateComponent> traversalChildren() {
    List<TemplateComponent> result = super.traversalChildren();
    if (nestedTemplateComponent != null && !result.contains(nestedTemplateComponent)) {
      result.add(nestedTemplateComponent);
    }
    return result;
  }
}
