/*
 * Renders the filter results popup as one div whose id is also its refresh target, so the page can
 * redraw it on its own. The three static setters store "query", "projectKey" and "count" in the
 * template parameters, and renderTemplate reads them back on each render. When a count is present
 * and not -1, it writes the localized count and a link to the Issues page built from the folder id
 * and the query.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The filter popup: how many issues the query made of the checked filter options finds, with the
 * link that shows them in the same folder; with nothing checked (count -1) it is empty.
 * The page sets "query", "projectKey" (the folder id) and "count" before loading it.
 */
public class FilterResults_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller, parent and reference name they pass on;
   * those without a reference name use "FilterResults", and those without a controller or parent
   * pass null.
   */
  public FilterResults_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public FilterResults_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public FilterResults_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "FilterResults", params);
  }

  public FilterResults_HtmlTemplateComponent() {
    super(null, null, "FilterResults");
  }

  /**
   * The setters are static and write straight into the component's template parameters, which
   * renderTemplate reads back under the same keys; the count is boxed to an Integer.
   */
  public static void set$Query(FilterResults_HtmlTemplateComponent component, String query) {
    component.getTemplateParameters().put("query", query);
  }

  public static void set$ProjectKey(FilterResults_HtmlTemplateComponent component, String projectKey) {
    component.getTemplateParameters().put("projectKey", projectKey);
  }

  public static void set$Count(FilterResults_HtmlTemplateComponent component, int count) {
    component.getTemplateParameters().put("count", count);
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The id is derived from the labeled name "filterResults" and registered as the refresh id, so
    // a partial refresh replaces exactly this div.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("filterResults")});
    setRefreshElementId(elementId);
    Integer count = (Integer) getTemplateParameters().get("count");
    String query = (String) getTemplateParameters().get("query");
    String projectKey = (String) getTemplateParameters().get("projectKey");
    builderContext.appendIndent();
    builderContext.append("<div class=\"filter-results\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("filterResults")})));
    builderContext.append("\">");
    // A missing count is treated like -1. For example, count 3 writes the message with 3 and the
    // link, and count 0 still writes both, while null or -1 leaves only the empty div.
    if (count != null && count.intValue() != -1) {
      TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
      // The link targets the "Issues" template keyed by folderId, with projectKey as folderId and
      // the query as q, each converted through the typeConvertManager bean.
      String url = UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", projectKey, convert), new QueryParameter("q", query, convert)});
      builderContext.append("<span class=\"filter-results__count\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FilterResults.{0}_issues_found", new Object[]{count})));
      builderContext.append("</span> <a class=\"filter-results__show\" href=\"");
      builderContext.append(HtmlStringUtil.html(url));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FilterResults.Show", new Object[0])));
      builderContext.append("</a>");
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
