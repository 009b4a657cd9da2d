// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Stands for a child that is not built yet, so that a parent can name the events of its
 * children's widgets while registering its handlers: only its path matters.
 */
public class FakeTemplateComponent extends TemplateComponent {
  private final TemplateComponent fakeParent;

  private FakeTemplateComponent(TemplateComponent parent, String refName) {
    super(null, null, refName);
    this.fakeParent = parent;
  }

  /**
   * The child with this reference name when it exists, else a stand-in with its path.
   */
  public static TemplateComponent getChild(TemplateComponent parent, String refName) {
    TemplateComponent child = TemplateComponent.getChildTemplateComponent(parent, refName);
    if (child != null) {
      return child;
    }
    return new FakeTemplateComponent(parent, refName);
  }

  public String getRefPath() {
    return fakeParent == null ? getRefName() : fakeParent.getRefPath() + "." + getRefName();
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    throw new UnsupportedOperationException("A stand-in child [" + getRefPath() + "] is never rendered");
  }
}
