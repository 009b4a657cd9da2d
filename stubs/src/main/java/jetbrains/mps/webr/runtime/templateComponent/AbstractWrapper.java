// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Decides whether a component is written inside an element of its own (which a refresh of the
 * component then replaces) or as it is.
 */
public abstract class AbstractWrapper {
  private final TemplateComponent component;

  public AbstractWrapper(TemplateComponent component) {
    this.component = component;
    component.setWrapper(this);
  }

  public TemplateComponent getComponent() {
    return component;
  }

  public abstract boolean shouldRenderUnWrapped(TBuilderContext builderContext);
}
