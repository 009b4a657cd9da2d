/*
 * Keeps one flag, allSelected, that two click handlers set and clear. Each handler then queues a
 * refresh of this component, so renderTemplate writes the markup again from the new state.
 * Visibility comes from the pager's page count. renderTemplate writes the select link, or the "all
 * selected" message with a clear link, and exposes the selection in a data attribute.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The line over a list of several pages that lets the user take every issue found, not only those
 * of the page, as the selection for a command; and undo that.
 * Parameters: "filterData", "pagerInfo".
 */
public class SelectAllIssues_HtmlTemplateComponent extends TemplateComponent {
  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public SelectAllIssues_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SelectAllIssues", params);
  }

  public SelectAllIssues_HtmlTemplateComponent() {
    super(null, null, "SelectAllIssues");
  }

  /**
   * Kept in the component across requests. It stays true even if the result later fits on one
   * page; isVisibleAndAllSelected masks it then.
   */
  private boolean allSelected;

  protected void initEventHandlers() {
    // The widgets "selectAll" and "clearSelection" are the links written by renderTemplate. The
    // flag is set before the refresh is queued, so the re-render shows the new state.
    addEventHandler(new TemplateEventHandler(getWidget("selectAll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        allSelected = true;
        Widget.addCommandResponseSafe(SelectAllIssues_HtmlTemplateComponent.this, HtmlTemplate.refresh(SelectAllIssues_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("clearSelection").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        allSelected = false;
        Widget.addCommandResponseSafe(SelectAllIssues_HtmlTemplateComponent.this, HtmlTemplate.refresh(SelectAllIssues_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Whether the line is shown: the issues found fill more than one page.
   */
  public boolean isVisible() {
    PagerInfo pagerInfo = (PagerInfo) getTemplateParameters().get("pagerInfo");
    // Example: a result of 1 page gives false, and a result of 3 pages gives true. A null pager
    // always hides the line.
    return pagerInfo != null && pagerInfo.getPagesCount() > 1;
  }

  /**
   * Example: allSelected true with a single page gives false, so data-all-selected reads false.
   */
  public boolean isVisibleAndAllSelected() {
    return isVisible() && allSelected;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // Registering the id lets HtmlTemplate.refresh in the handlers replace this div.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("selectAllIssues")});
    setRefreshElementId(elementId);
    builderContext.appendIndent();
    builderContext.append("<div class=\"select-all-issues");
    // The div is written even when hidden, so the element with the refresh id stays in the page.
    if (!isVisible()) {
      builderContext.append(" hidden");
    }
    builderContext.append("\" data-all-selected=\"");
    builderContext.append(Boolean.toString(isVisibleAndAllSelected()));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("selectAllIssues")})));
    builderContext.append("\">");
    if (isVisible()) {
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
      // pagerInfo is not null here, because isVisible has checked it. Its total size fills the {0}
      // of the message.
      PagerInfo pagerInfo = (PagerInfo) getTemplateParameters().get("pagerInfo");
      if (allSelected) {
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("SelectAllIssues.All_{0}_issues_are_selected", new Object[]{pagerInfo.getTotalSize()})));
        // The leading space separates the link from the message text before it.
        builderContext.append(" <a href=\"javascript:void(0)\"");
        WidgetMarkup.attributes(builderContext, "clearSelection");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("SelectAllIssues.Clear_selection", new Object[0])));
      } else {
        builderContext.append("<a href=\"javascript:void(0)\"");
        WidgetMarkup.attributes(builderContext, "selectAll");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("SelectAllIssues.Select_all_{0}_issues", new Object[]{pagerInfo.getTotalSize()})));
      }
      // Closes whichever link was opened in either branch.
      builderContext.append("</a>");
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
