/*
 * Renders the filter sidebar as a div that wraps one child, the FilterResults component named
 * "fr". renderTemplate writes the div, registers its id for refresh and renders the child inside
 * it, while doBuildComponentTree builds the same child without writing the div. Both pass the
 * child a fresh parameter map from resultsParams. The component also owns a FilterCounts instance
 * that getCounts exposes.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The filter part of the sidebar; it holds the popup that tells how many issues the checked
 * filter options find ("fr"), which the page fills when an option is checked.
 * Parameters: "filterData", "pagerInfo".
 */
public class FiltersSideBar_HtmlTemplateComponent extends TemplateComponent {
  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public FiltersSideBar_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "FiltersSideBar", params);
  }

  public FiltersSideBar_HtmlTemplateComponent() {
    super(null, null, "FiltersSideBar");
  }

  /**
   * Created once per component and never replaced, so every getCounts call returns the same object
   * for the component's lifetime.
   */
  private final FilterCounts counts = new FilterCounts();

  /**
   * The issue counts of the filter options shown.
   */
  public FilterCounts getCounts() {
    return counts;
  }

  /**
   * Builds a new map on each call and forwards only "filterData"; "pagerInfo" is not passed to the
   * child.
   */
  private Map<String, Object> resultsParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("filterData", getTemplateParameters().get("filterData"));
    return params;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The id is derived from the labeled name "filtersSideBar" and serves as the refresh target of
    // the whole filter sidebar.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("filtersSideBar")});
    setRefreshElementId(elementId);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sidebar-filters\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("filtersSideBar")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The last argument is true here and false in doBuildComponentTree; the name, parameters and
    // factory match in both, so both calls address the same child.
    ChildTemplates.build(this, builderContext, "fr", null, resultsParams(), new FilterResults_HtmlTemplateFactory(), true);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    ChildTemplates.build(this, builderContext, "fr", null, resultsParams(), new FilterResults_HtmlTemplateFactory(), false);
  }
}
