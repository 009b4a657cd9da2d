// Stand-in for the webr web framework's text building, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Builds a text (a script or a piece of HTML) with template code, outside of a page.
 */
public class ContentBuilder {
  private ContentBuilder() {
  }

  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> build) {
    TBuilderContext builderContext = new TBuilderContext();
    build.invoke(builderContext);
    return builderContext.getResult();
  }
}
