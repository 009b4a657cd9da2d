/*
 * Writes a whole HTML page straight into the builder context. The indentation it increases on each
 * opened element is decreased before the matching close. render writes the head and opens the
 * body, then builds the layout's nested root component in place, so the root's markup lands inside
 * the body. It then closes the page with the script tags. buildTree is the output-free
 * counterpart: a layout such as SmartUI_LayoutComponent calls render from renderTemplate and
 * buildTree from doBuildComponentTree. The two share nothing but the layout's nested component.
 * Both treat a missing root as an empty body.
 */
package jetbrains.charisma.smartui.layout;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Writes the HTML document around the root component of a page, for the layouts: the head with
 * the page title (layout parameter "title", else the application name), the body with the given
 * class, the root component, then the script modules the page needs and the scripts the
 * components wrote into the "__JAVASCRIPT_CONTENT__" block, run once the page is loaded.
 */
public class PageLayout {
  /**
   * Name of the content placeholder added at the end of render; text later put under this name
   * appears inside the DOMContentLoaded handler.
   */
  public static final String JAVASCRIPT_CONTENT = "__JAVASCRIPT_CONTENT__";

  private PageLayout() {
  }

  /**
   * layoutParameters must not be null, since "title" is read from it. A null or empty bodyClass
   * leaves out the class attribute, and a null or empty rootClass leaves out the wrapping div.
   */
  public static void render(LayoutComponent layout, Map<String, Object> layoutParameters, String bodyClass, String rootClass, TBuilderContext builderContext) {
    String title = (String) layoutParameters.get("title");
    // An empty title counts as missing, so the page never gets an empty title element.
    if (title == null || title.length() == 0) {
      title = ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.append("<html lang=\"");
    // The language tag of the localizer's current locale, for example "en-US", is HTML-escaped
    // into the lang attribute.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).getLocale().toLanguageTag()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // Indent level goes up once for html and once for head; the two decreaseIndent calls before
    // "</head>" and "</html>" undo them.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<meta charset=\"UTF-8\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<title>");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link rel=\"shortcut icon\" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/favicon.ico", true)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<link rel=\"search\" type=\"application/opensearchdescription+xml\" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\" href=\"");
    // The OpenSearch link points at the root URI followed by "/opensearch" and is titled with the
    // application name, like the default page title.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getRootURI() + "/opensearch"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<body");
    // For the SmartUI layout with bodyClassName "fsi-view", bodyClass is "smartui fsi-view" and is
    // written as class="smartui fsi-view".
    if (bodyClass != null && bodyClass.length() > 0) {
      builderContext.append(" class=\"");
      builderContext.append(HtmlStringUtil.html(bodyClass));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The same condition is tested again after the root is built, so the wrapper div is opened and
    // closed together or not at all.
    if (rootClass != null && rootClass.length() > 0) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append(HtmlStringUtil.html(rootClass));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
    }
    TemplateComponent root = layout.getNestedTemplateComponent();
    // With no nested component the body gets no content, but the script elements and the load
    // handler are still written.
    if (root != null) {
      TemplateComponent.buildTemplateComponent(root, builderContext);
    }
    if (rootClass != null && rootClass.length() > 0) {
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Placed after the root is built, so the script elements cover every dependency the build
    // added to the context's list.
    builderContext.append(LinkUtil.scriptElements(builderContext.getScriptDependencies()));
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendNewLine();
    builderContext.append("document.addEventListener(\"DOMContentLoaded\", function() {");
    builderContext.appendNewLine();
    // The placeholder is filled in later, so scripts added after this point still end up inside
    // the load handler.
    builderContext.addContentPlaceholder(JAVASCRIPT_CONTENT);
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // This closes the indent opened for the body; the last decreaseIndent below closes the one
    // opened after the html tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the tree of the root component without writing it.
   */
  public static void buildTree(LayoutComponent layout, TBuilderContext builderContext) {
    // Same root lookup as render, but the tree is only built and nothing is appended.
    TemplateComponent root = layout.getNestedTemplateComponent();
    if (root != null) {
      TemplateComponent.buildComponentTree(root, builderContext);
    }
  }
}
