/*
 * Renders the issue list sidebar as a div holding two children, the searches component "s" and the
 * filter sidebar "fb". onEnter runs first: it fills the default for "allowRegularUiUpdate" and
 * takes the hidden state from the current request's IssueRequestDataHolder. renderTemplate and
 * doBuildComponentTree then skip the children while the sidebar is hidden. Each child gets its own
 * parameter map, built anew from this component's parameters.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The sidebar of the issue list: the searches ("s") and the filters of the list ("fb"). While the
 * user keeps the sidebar hidden it is written empty and its parts are not built; showing it loads
 * it. Parameters: "filterData", "pagerInfo", "onWatchFolderSaveOrDelete", "allowRegularUiUpdate".
 */
public class Sidebars_HtmlTemplateComponent extends TemplateComponent {
  public Sidebars_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public Sidebars_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public Sidebars_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public Sidebars_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public Sidebars_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "Sidebars", params);
  }

  public Sidebars_HtmlTemplateComponent() {
    super(null, null, "Sidebars");
  }

  protected void onEnter() {
    // Defaults the flag to false so that searchesParams forwards a Boolean rather than null; a
    // value the caller set explicitly is kept.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Read on every entry, so the hidden state follows each request rather than staying fixed for
    // the component.
    setHidden(IssueRequestDataHolder.get().isSidebarHidden());
  }

  /**
   * The searches receive filterData, the save-or-delete callback and the update flag, whereas
   * filtersParams passes filterData and pagerInfo instead.
   */
  private Map<String, Object> searchesParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("filterData", getTemplateParameters().get("filterData"));
    params.put("onWatchFolderSaveOrDelete", getTemplateParameters().get("onWatchFolderSaveOrDelete"));
    params.put("allowRegularUiUpdate", getTemplateParameters().get("allowRegularUiUpdate"));
    return params;
  }

  private Map<String, Object> filtersParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("filterData", getTemplateParameters().get("filterData"));
    params.put("pagerInfo", getTemplateParameters().get("pagerInfo"));
    return params;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("sidebars")});
    setRefreshElementId(elementId);
    // When tryRenderHidden returns true the method stops here, so neither the div nor the children
    // are written by it.
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sidebar\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("sidebars")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The searches come before the filters in the output; doBuildComponentTree repeats both calls
    // with the same names and factories but false as the last argument.
    ChildTemplates.build(this, builderContext, "s", null, searchesParams(), new Searches_HtmlTemplateFactory(), true);
    ChildTemplates.build(this, builderContext, "fb", null, filtersParams(), new FiltersSideBar_HtmlTemplateFactory(), true);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    // Checks isHidden directly, so a hidden sidebar builds no child components at all until it is
    // shown.
    if (isHidden()) {
      return;
    }
    ChildTemplates.build(this, builderContext, "s", null, searchesParams(), new Searches_HtmlTemplateFactory(), false);
    ChildTemplates.build(this, builderContext, "fb", null, filtersParams(), new FiltersSideBar_HtmlTemplateFactory(), false);
  }
}
