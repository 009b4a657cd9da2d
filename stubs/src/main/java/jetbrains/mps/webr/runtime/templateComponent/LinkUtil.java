// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.List;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Script loading of templates: the script modules a page or a reply needs are recorded in the
 * builder, which lists them for the page to load.
 */
public class LinkUtil {
  /**
   * Attribute text that makes a script tag load after the page is parsed.
   */
  public static final String DEFER_STRING = " defer=\"defer\"";

  private LinkUtil() {
  }

  public static void addScriptDependencies(TBuilderContext builderContext, List<String> modules) {
    if (modules == null) {
      return;
    }
    for (String module : modules) {
      builderContext.addScriptDependency(module);
    }
  }

  /**
   * A template chosen at run time needs the script module of its own name.
   */
  public static void addDynamicTemplateScriptDependencies(TBuilderContext builderContext, String templateName) {
    if (templateName != null) {
      builderContext.addScriptDependency(templateName);
    }
  }
}
