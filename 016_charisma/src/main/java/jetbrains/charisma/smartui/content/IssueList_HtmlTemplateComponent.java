/*
 * Renders a div holding the "sai" select-all child and one IssueItem child per issue, with created
 * issues first and the pager's page issues after them. Each item gets a callback from
 * issueRefreshed that records its issue in expandedIssue and closes the description of the item
 * expanded before. itemParams carries the expanded, edit and mark state of an existing item over
 * to its rebuilt parameters. reload clears expandedIssue, updates the pager and refreshes the
 * list.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The issues of the current page, each an IssueItem child named after its issue ("i" + issue),
 * below the issues created from this page ("createdIssues") and after the "select all" line
 * ("sai"). Only one issue stays expanded: refreshing another one closes it.
 * Parameters: "filterData", "pagerInfo", "createdIssues", "f", "attachActions",
 * "allowRegularUiUpdate".
 */
public class IssueList_HtmlTemplateComponent extends TemplateComponent {
  public IssueList_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IssueList_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IssueList_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IssueList_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public IssueList_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssueList", params);
  }

  public IssueList_HtmlTemplateComponent() {
    super(null, null, "IssueList");
  }

  /**
   * The issue last expanded or edited in the list.
   */
  private Entity expandedIssue;

  /**
   * Defaults "allowRegularUiUpdate" to false before it is copied into each item's parameters.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Forgets the issue kept expanded, as the list is about to show another set of issues.
   */
  public void init() {
    expandedIssue = null;
  }

  /**
   * Loads the page of issues again and renders the list anew.
   */
  public void reload(boolean focus) {
    // Clearing expandedIssue first means the next refreshed issue closes nothing; the pager then
    // updates before the refresh redraws the list from it.
    init();
    PagerInfo pagerInfo = (PagerInfo) getTemplateParameters().get("pagerInfo");
    if (pagerInfo != null) {
      pagerInfo.update();
    }
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  public IssueItem_HtmlTemplateComponent getIssueItemTemplate(Entity issue) {
    // Items are found by the child name from itemName; a missing child, or one of another type,
    // gives null.
    TemplateComponent item = TemplateComponent.getChildrenTemplateComponents(this).get(itemName(issue));
    return item instanceof IssueItem_HtmlTemplateComponent ? (IssueItem_HtmlTemplateComponent) item : null;
  }

  private static String itemName(Entity issue) {
    return ParameterUtil.getParameterString("i", new Object[]{issue});
  }

  /**
   * The created issues first, then the issues of the page that are not among them.
   */
  private List<Entity> issues() {
    // Example: created [A, R] with R removed, and page issues [B, A, C], give [A, B, C]. R is
    // skipped as removed, and A is not added twice.
    List<Entity> result = new ArrayList<Entity>();
    List<Entity> created = (List<Entity>) getTemplateParameters().get("createdIssues");
    if (created != null) {
      for (Entity issue : created) {
        if (!EntityOperations.isRemoved(issue)) {
          result.add(issue);
        }
      }
    }
    PagerInfo pagerInfo = (PagerInfo) getTemplateParameters().get("pagerInfo");
    // Without a pager or its IssuesDTO, only the created issues are listed.
    IssuesDTO dto = pagerInfo == null ? null : pagerInfo.getIssuesDTO();
    if (dto != null) {
      for (Entity issue : dto.getPageIssues()) {
        if (!result.contains(issue)) {
          result.add(issue);
        }
      }
    }
    return result;
  }

  private _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    // Each item gets its own instance, but all of them read and write the list's one expandedIssue
    // field.
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // the issue expanded before is closed when another one is refreshed
        if (!EntityOperations.equals(expandedIssue, null) && !EntityOperations.equals(expandedIssue, issue)) {
          IssueItem_HtmlTemplateComponent previous = getIssueItemTemplate(expandedIssue);
          // The earlier item is closed only if it still exists and its description is expanded;
          // refreshing the same issue again closes nothing.
          if (previous != null && ((Boolean) previous.getTemplateParameters().get("descriptionExpanded")).booleanValue()) {
            previous.closeIssue();
          }
        }
        // Recorded even when nothing was closed, so this issue is the one closed by the next
        // refresh of a different issue.
        expandedIssue = issue;
      }
    };
  }

  /**
   * Rebuilt on every render and tree build, from the list's parameters and from the item built
   * before for this issue.
   */
  private Map<String, Object> itemParams(Entity issue) {
    FilterData filterData = (FilterData) getTemplateParameters().get("filterData");
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("issue", issue);
    params.put("filterData", filterData);
    params.put("issueRefreshed", issueRefreshed());
    params.put("attachActions", getTemplateParameters().get("attachActions"));
    params.put("allowRegularUiUpdate", getTemplateParameters().get("allowRegularUiUpdate"));
    // the issues of a folder can be put in order by hand
    params.put("draggable", filterData != null && !EntityOperations.equals(filterData.getFolder(), null));
    TemplateComponent old = getIssueItemTemplate(issue);
    if (old != null) {
      // an issue shown again keeps its expanded, edited and marked state
      for (String kept : new String[]{"descriptionExpanded", "commentsExpanded", "historyExpanded", "edit", "mark"}) {
        // Only non-null values are copied, so a state never set on the old item stays absent from
        // the new parameters.
        if (old.getTemplateParameters().get(kept) != null) {
          params.put(kept, old.getTemplateParameters().get(kept));
        }
      }
    }
    return params;
  }

  private Map<String, Object> selectAllParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("filterData", getTemplateParameters().get("filterData"));
    params.put("pagerInfo", getTemplateParameters().get("pagerInfo"));
    return params;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("issueList")});
    setRefreshElementId(elementId);
    // When tryRenderHidden returns true, nothing else is written.
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"issue-list\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("issueList")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The select-all line comes before the issues.
    ChildTemplates.build(this, builderContext, "sai", null, selectAllParams(), new SelectAllIssues_HtmlTemplateFactory(), true);
    for (Entity issue : issues()) {
      // Each issue's child is named by itemName, so getIssueItemTemplate and itemParams find the
      // same component on later renders.
      ChildTemplates.build(this, builderContext, itemName(issue), issue, itemParams(issue), new IssueItem_HtmlTemplateFactory(), true);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    // Mirrors renderTemplate's children in the same order, with the same names and parameters, but
    // with false as the last argument.
    ChildTemplates.build(this, builderContext, "sai", null, selectAllParams(), new SelectAllIssues_HtmlTemplateFactory(), false);
    for (Entity issue : issues()) {
      ChildTemplates.build(this, builderContext, itemName(issue), issue, itemParams(issue), new IssueItem_HtmlTemplateFactory(), false);
    }
  }
}
