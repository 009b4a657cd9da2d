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
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The middle of the issue list page: the toolbar over the found issues ("tb") and the list of the
 * current page ("il"); the issues created from this page since it was opened are listed above the
 * found ones. With no issue found and none created, the list is empty and a notice says so.
 * Parameters: "filterData", "pagerInfo", "f", "attachActions", "allowRegularUiUpdate".
 */
public class IssuesContent_HtmlTemplateComponent extends TemplateComponent {
  public IssuesContent_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IssuesContent_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IssuesContent_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IssuesContent_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public IssuesContent_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssuesContent", params);
  }

  public IssuesContent_HtmlTemplateComponent() {
    super(null, null, "IssuesContent");
  }

  /**
   * The issues created from this page, the newest first; they are shown whether or not they match
   * the search.
   */
  private List<Entity> createdIssues = new ArrayList<Entity>();

  public static List<Entity> get$CreatedIssues(IssuesContent_HtmlTemplateComponent component) {
    return component.createdIssues;
  }

  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    if (getTemplateParameters().get("f") == null) {
      getTemplateParameters().put("f", false);
    }
  }

  private PagerInfo pagerInfo() {
    return (PagerInfo) getTemplateParameters().get("pagerInfo");
  }

  /**
   * Whether there is an issue to list: one found on this page's search, or one created here.
   */
  public boolean hasResults() {
    IssuesDTO dto = pagerInfo() == null ? null : pagerInfo().getIssuesDTO();
    return (dto != null && dto.isNotEmpty()) || !createdIssues.isEmpty();
  }

  /**
   * Puts an issue just created from this page at the top of the list and shows it.
   */
  public void newIssueCreated(Entity issue) {
    if (EntityOperations.equals(issue, null)) {
      return;
    }
    createdIssues.remove(issue);
    createdIssues.add(0, issue);
    refreshAndFocus();
  }

  /**
   * Renders the content again and moves the keyboard focus to the list.
   */
  public void refreshAndFocus() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    final Entity first = createdIssues.isEmpty() ? null : createdIssues.get(0);
    if (first != null) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("commonController.selectIssue(\"");
          builderContext.append(jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(first)));
          builderContext.append("\");");
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  private Map<String, Object> toolbarParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("filterData", getTemplateParameters().get("filterData"));
    params.put("pagerInfo", getTemplateParameters().get("pagerInfo"));
    params.put("allowRegularUiUpdate", getTemplateParameters().get("allowRegularUiUpdate"));
    return params;
  }

  private Map<String, Object> listParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("filterData", getTemplateParameters().get("filterData"));
    params.put("pagerInfo", getTemplateParameters().get("pagerInfo"));
    params.put("createdIssues", createdIssues);
    params.put("f", getTemplateParameters().get("f"));
    params.put("attachActions", getTemplateParameters().get("attachActions"));
    params.put("allowRegularUiUpdate", getTemplateParameters().get("allowRegularUiUpdate"));
    return params;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("issuesContent")});
    setRefreshElementId(elementId);
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"issues-content\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("issuesContent")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ChildTemplates.build(this, builderContext, "tb", null, toolbarParams(), new TopToolbar_HtmlTemplateFactory(), true);
    // The list is there even when empty: the page's script finds its sidebar toggler in it.
    ChildTemplates.build(this, builderContext, "il", null, listParams(), new IssueList_HtmlTemplateFactory(), true);
    if (!hasResults()) {
      FilterData filterData = (FilterData) getTemplateParameters().get("filterData");
      builderContext.appendIndent();
      builderContext.append("<div class=\"issues-content__empty\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(filterData != null && filterData.getParseErrors().iterator().hasNext() ? "IssuesContent.The_search_query_has_errors" : "IssuesContent.No_issues_found", new Object[0])));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    ChildTemplates.build(this, builderContext, "tb", null, toolbarParams(), new TopToolbar_HtmlTemplateFactory(), false);
    ChildTemplates.build(this, builderContext, "il", null, listParams(), new IssueList_HtmlTemplateFactory(), false);
  }
}
