/*
 * Renders a tab that lists up to ten issues similar to the issue passed as the "issue" template
 * parameter, or a localized message when there are none. getSimilarIssues computes the list once
 * and caches it in a field, and the before-render handler clears that cache so each render
 * searches again. doBuildComponentTree and renderTemplate walk the same structure: a view-mode
 * selector child named "vm" and one IssueItem child per issue, reusing a child from the previous
 * render when one with the same name exists. Every IssueItem receives a callback from
 * issueRefreshed that records the last expanded issue and closes the one before it. Clicking the
 * selector's detail-level link stores the new detail level and refreshes this component.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.ViewModeSelect_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceSimilarIssue.SimilarIssuesCalculator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SimilarIssues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cached search result; null means it has not been computed since the last before-render reset.
   */
  private List<Entity> similarIssues;
  /**
   * Issue most recently passed to an issueRefreshed callback; starts null, and all IssueItem
   * children share it through their callbacks.
   */
  private Entity expanded;

  public SimilarIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public SimilarIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public SimilarIssues_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public SimilarIssues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Standalone constructors use "SimilarIssues" as the ref name and have no parent or action
   * controller.
   */
  public SimilarIssues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SimilarIssues", templateParameters);
  }

  public SimilarIssues_HtmlTemplateComponent() {
    super(null, null, "SimilarIssues");
  }

  /**
   * Registers the cache reset that runs before each render and the click handler for the "vm"
   * child's detail-level link.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Dropping the cache makes the next getSimilarIssues call run the search again, so a
        // re-render never shows the list from an earlier request.
        SimilarIssues_HtmlTemplateComponent.this.similarIssues = null;
      }
    };
    // The event name is taken from the "vm" child's "detailLevelLink" widget, so this handler
    // answers clicks on that link inside the view-mode selector.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vm").getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The first request parameter is converted to an Entity and set as the detail level on the
        // request's shared search request; the refresh command then re-renders this component so
        // its items are drawn at the new level.
        IssueRequestDataHolder.get().getSearchRequest().setDetailLevel((Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        Widget.addCommandResponseSafe(SimilarIssues_HtmlTemplateComponent.this, HtmlTemplate.refresh(SimilarIssues_HtmlTemplateComponent.this));
      }
    }));

  }

  /**
   * Writes the outer "links-tab" div, whose id comes from the "sit" label, then either the empty
   * message or the toolbar, the issue items and the client script. The refresh element id is set
   * before anything else so refresh commands replace this outer div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String refreshId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sit")});
    this.setRefreshElementId(refreshId);
    // When tryRenderHidden reports that it has handled this render, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, refreshId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sit")})));
    builderContext.append("\"");
    builderContext.append(" class=\"links-tab\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The first call after the cache reset runs the search; later calls in the same render,
    // including the loop below, reuse the cached list.
    if (QueryOperations.isEmpty(((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues())) {
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("SimilarIssues.There_are_no_similar_issues", builderContext, new Object[0]);
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-toolbar\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-d-right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d viewOption\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // An existing "vm" child from the previous render is kept and given the new, empty parameter
      // map; otherwise a new selector is created. Either way it is registered under its template
      // name and built in place.
      Map<String, Object> ttr1Params = TemplateComponent.newParamsMap();
      TemplateComponent currentTr1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent tr1;
      if (currentTr1 != null) {
        String ttrName = "vm";
        tr1 = builderContext.getOldChildTemplateComponent(ttrName);
        if (tr1 == null) {
          tr1 = new ViewModeSelect_HtmlTemplateComponent(currentTr1, ttrName, ttr1Params);
        } else {
          tr1.setTemplateParameters(ttr1Params);
        }
      } else {
        // Without a current component the selector is built with no parent and no ref name.
        tr1 = new ViewModeSelect_HtmlTemplateComponent(null, null, null, ttr1Params);
      }
      tr1.setRefName("vm");
      TemplateComponent currentTr1_1 = builderContext.getCurrentTemplateComponent();
      if (currentTr1_1 != null) {
        currentTr1_1.addChildTemplateComponent(tr1.getTemplateName(), tr1);
      }
      TemplateComponent.buildTemplateComponent(tr1, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The second toolbar block holds only an empty item div.
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The content wrapper's class joins "issues-wrapper" with the class from IssueTabsUtil; its
      // id is read again by the script below to locate this element.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sIssuesContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sIssuesContent")})));
      builderContext.append("\"");
      builderContext.append(" class=\"issues-wrapper ");
      builderContext.append(IssueTabsUtil.getIssueContentStyleClass());
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each child's name is built from "si" and the issue, so an issue that was listed in the
      // previous render reuses its IssueItem component and keeps its state. Every item gets edit
      // set to false, this component's filterData parameter and a fresh issueRefreshed callback.
      for (Entity iss : ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues()) {
        builderContext.appendIndent();
        Map<String, Object> tr2Params = TemplateComponent.newParamsMap();
        tr2Params.put("issue", iss);
        tr2Params.put("issueRefreshed", ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        tr2Params.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        tr2Params.put("edit", false);
        TemplateComponent currentTr2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent tr2;
        if (currentTr2 != null) {
          String ttrName = ParameterUtil.getParameterString("si", new Object[]{iss});
          tr2 = builderContext.getOldChildTemplateComponent(ttrName);
          if (tr2 == null) {
            tr2 = new IssueItem_HtmlTemplateComponent(currentTr2, ttrName, tr2Params);
          } else {
            tr2.setTemplateParameters(tr2Params);
          }
        } else {
          tr2 = new IssueItem_HtmlTemplateComponent(null, null, null, tr2Params);
        }
        tr2.setRefName("si");
        tr2.setCallParam(iss);
        TemplateComponent currentTr2_1 = builderContext.getCurrentTemplateComponent();
        if (currentTr2_1 != null) {
          currentTr2_1.addChildTemplateComponent(tr2.getTemplateName(), tr2);
        }
        TemplateComponent.buildTemplateComponent(tr2, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the "__JAVASCRIPT_CONTENT__" block instead of the markup; it creates
      // a client-side IssueList on the sIssuesContent element, whose id is escaped as a JavaScript
      // string literal, and gives it focus.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var similarIssueListFsi = new charisma.smartui.IssueList({content: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "sIssuesContent"))));
      builderContext.append("\", [])});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("similarIssueListFsi.focus();");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate, without writing markup: the "vm" selector and one
   * IssueItem per similar issue, with the same names and parameters, and nothing when the list is
   * empty. When children change in one method, change them in the other too.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues()))) {
      Map<String, Object> tr3Params = TemplateComponent.newParamsMap();
      TemplateComponent currentTr3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent tr3;
      if (currentTr3 != null) {
        String ttrName = "vm";
        tr3 = builderContext.getOldChildTemplateComponent(ttrName);
        if (tr3 != null) {
          tr3.setTemplateParameters(tr3Params);
        } else {
          tr3 = new ViewModeSelect_HtmlTemplateComponent(currentTr3, ttrName, tr3Params);
        }
        currentTr3.addChildTemplateComponent(tr3.getTemplateName(), tr3);
      } else {
        tr3 = new ViewModeSelect_HtmlTemplateComponent(tr3Params);
      }
      TemplateComponent.buildComponentTree(tr3, builderContext);
      for (Entity iss : ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues()) {
        Map<String, Object> tr4Params = TemplateComponent.newParamsMap();
        tr4Params.put("issue", iss);
        tr4Params.put("issueRefreshed", ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        tr4Params.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        tr4Params.put("edit", false);
        TemplateComponent currentTr4 = builderContext.getCurrentTemplateComponent();
        TemplateComponent tr4;
        if (currentTr4 != null) {
          String ttrName = ParameterUtil.getParameterString("si", new Object[]{iss});
          tr4 = builderContext.getOldChildTemplateComponent(ttrName);
          if (tr4 != null) {
            tr4.setTemplateParameters(tr4Params);
          } else {
            tr4 = new IssueItem_HtmlTemplateComponent(currentTr4, ttrName, tr4Params);
          }
          currentTr4.addChildTemplateComponent(tr4.getTemplateName(), tr4);
        } else {
          tr4 = new IssueItem_HtmlTemplateComponent(tr4Params);
        }
        TemplateComponent.buildComponentTree(tr4, builderContext);
      }
    }
  }

  /**
   * Returns a callback that takes an issue. If another issue was expanded before, its "si" child
   * still exists and its "descriptionExpanded" parameter is true, that child's closeIssue is
   * called; in every case the given issue becomes the expanded one. Example: expanded is A and the
   * callback gets B while A's item shows its description, so A is closed and expanded becomes B; a
   * second call with B closes nothing.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        if (!(EntityOperations.equals(SimilarIssues_HtmlTemplateComponent.this.expanded, null)) && !(EntityOperations.equals(SimilarIssues_HtmlTemplateComponent.this.expanded, issue)) && TemplateComponent.getChildrenTemplateComponents(SimilarIssues_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", new Object[]{SimilarIssues_HtmlTemplateComponent.this.expanded})) != null && (Boolean) ((IssueItem_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(SimilarIssues_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", new Object[]{SimilarIssues_HtmlTemplateComponent.this.expanded})))).getTemplateParameters().get("descriptionExpanded")) {
          (((IssueItem_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(SimilarIssues_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", new Object[]{SimilarIssues_HtmlTemplateComponent.this.expanded}))))).closeIssue();
        }
        SimilarIssues_HtmlTemplateComponent.this.expanded = issue;
      }
    };
  }

  /**
   * Reads the "issue" parameter and runs findSimilar for the current user inside
   * SimilarIssuesCalculator.executeSearchAction. The result stays cached until the before-render
   * handler clears it.
   */
  public List<Entity> getSimilarIssues() {
    if (similarIssues == null) {
      final Entity issue = (Entity) getTemplateParameters().get("issue");
      SimilarIssuesCalculator.executeSearchAction(new Runnable() {
        public void run() {
          Iterable<Entity> similar = SimilarIssuesCalculator.findSimilar(issue, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), true);
          // Only the first ten results are kept: with 25 matches, items 11 to 25 are dropped; with
          // 3 matches the list has 3 entries.
          similarIssues = Sequence.fromIterable(QueryOperations.take(similar, 10)).toListSequence();
        }
      });
    }
    return similarIssues;
  }
}
