// Stand-in for the webr web framework's text building, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Builds a text (a script or a piece of HTML) with template code, outside of a page.
 */
public class ContentBuilder {
  private ContentBuilder() {
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> build) {
    return toString(build, true, null);
  }

  /**
   * indent false leaves out the indentation the code appends; the component is the current one
   * of the builder while the code runs.
   */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> build, boolean indent) {
    return toString(build, indent, null);
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> build, boolean indent, TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext();
    builderContext.setIndentEnabled(indent);
    if (component != null) {
      builderContext.pushCurrentTemplateComponent(component);
    }
    build.invoke(builderContext);
    return builderContext.getResult();
  }
}
