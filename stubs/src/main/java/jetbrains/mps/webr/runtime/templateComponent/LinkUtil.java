// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.List;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Script loading of templates: the script modules a page or a reply needs are recorded in the
 * builder; a page loads them after its HTML.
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
   * A template chosen at run time needs the script module of its own name, in the package of its
   * factory (for the factory "a.b.Foo_HtmlTemplateFactory", the module "a.b.Foo").
   */
  public static void addDynamicTemplateScriptDependencies(TBuilderContext builderContext, String templateName) {
    if (templateName == null) {
      return;
    }
    ITemplateFactory factory = BaseApplication.getCentralManager().getTemplateFactory(templateName);
    if (factory != null) {
      builderContext.addScriptDependency(factory.getClass().getPackage().getName() + "." + templateName);
    }
  }

  /**
   * The script elements that load the modules (from the class path, "a.b.Foo" as "a/b/Foo.js").
   */
  public static String scriptElements(Iterable<String> modules) {
    StringBuilder sb = new StringBuilder();
    for (String module : modules) {
      sb.append("<script type=\"text/javascript\" src=\"")
          .append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(module.replace('.', '/') + ".js", true)))
          .append("\"").append(DEFER_STRING).append("></script>\n");
    }
    return sb.toString();
  }
}
