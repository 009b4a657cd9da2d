/*
 * Renders a list of similar issues as HTML, one lightweight issue item child component per entry,
 * plus a script block that initialises or reuses a client-side list controller. setIssues replaces
 * the list and schedules a refresh of the component. onEnter resets the list, the expanded issue
 * and the statistics flag. renderTemplate and doBuildComponentTree create or reuse children under
 * the same "si"-derived names, so they must stay in step. Every child gets a callback that closes
 * the description of the previously expanded issue when another issue is refreshed. The first
 * render with a non-empty list records one "similar issue found" statistic per entry into the
 * component.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SimilarIssuesList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Issue whose item was refreshed most recently, or null; read by the callback to find the child
   * whose description may need closing.
   */
  private Entity expanded;
  /**
   * Starts as an empty list in onEnter and is replaced only by setIssues.
   */
  private java.util.List<Entity> issues;
  /**
   * Guards the statistics counter so repeated renders of the same results count once until onEnter
   * clears it.
   */
  private boolean similarIssuesWasFound;

  public SimilarIssuesList_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimilarIssuesList_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimilarIssuesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SimilarIssuesList_HtmlTemplateComponent(TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SimilarIssuesList_HtmlTemplateComponent(java.util.Map<String, Object> templateParameters) {
    super(null, null, "SimilarIssuesList", templateParameters);
  }

  public SimilarIssuesList_HtmlTemplateComponent() {
    super(null, null, "SimilarIssuesList");
  }

  /**
   * Runs before each render; counting happens only when the list has a non-null first issue.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        if (!(EntityOperations.equals(QueryOperations.getFirst(issues), null))) {
          if (!(similarIssuesWasFound)) {
            similarIssuesWasFound = true;
            ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription) ServiceLocator.getBean("similarIssueFound")));
          }
        }
      }
    };
  }

  /**
   * Clears all per-entry state, so a re-entered component starts with no issues, nothing expanded
   * and no statistic counted.
   */
  protected void onEnter() {
    expanded = null;
    issues = Collections.EMPTY_LIST;
    similarIssuesWasFound = false;
  }

  /**
   * Emits the outer div, a message span, and for a non-empty list the child items and a script
   * block.
   */
  @SuppressWarnings(value = {"deprecation", "unchecked"})
  protected void renderTemplate(java.util.Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from this component's "ip" input name and is also registered as the
    // element a refresh replaces.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ip")});
    setRefreshElementId(id);
    // If the hidden rendering path applies, it has produced the output and nothing below runs.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ip"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ip")})));
    builderContext.append("\"");
    builderContext.append(" class=\"oneLine similar-issues ");
    // An empty list adds the empty modifier class, and the tabindex below becomes -1, which keeps
    // the element out of tab order.
    if (QueryOperations.isEmpty(issues)) {
      builderContext.append("similar-issues__empty");
    }
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(!(QueryOperations.isEmpty(issues)) ? 13 : -1));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"similar-issues__msg\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // The span holds text only when there are no issues; otherwise it is empty and the list
        // div follows.
        if (QueryOperations.isEmpty(issues)) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimilarIssuesList.There_are_no_similar_issues", builderContext);
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    if (!(QueryOperations.isEmpty(issues))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"edit-issue-form__i__field similar-issues__list\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // Each child is named from "si" and its issue, so an issue kept across refreshes gets back
        // its old component and its state.
        for (final Entity issue : issues) {
          builderContext.appendIndent();
          java.util.Map childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", issue);
          // All children share a callback bound to this list, which coordinates which issue's
          // description stays open.
          childTemplateParameters.put("issueRefreshed", ((SimilarIssuesList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
          TemplateComponent renderedTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent renderedTemplateComponent_0 = null;
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = renderedTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("si", new Object[]{issue});
            renderedTemplateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName);
            // A reused child only gets fresh parameters; a new one is created under the same name.
            if (renderedTemplateComponent_0 != null) {
              renderedTemplateComponent_0.setTemplateParameters(childTemplateParameters);
            } else {
              renderedTemplateComponent_0 = new IssueItemLight_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
          } else {
            renderedTemplateComponent_0 = new IssueItemLight_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          renderedTemplateComponent_0.setRefName("si");
          renderedTemplateComponent_0.setCallParam(issue);
          TemplateComponent currentTemplateComponent_0 = builderContext.getCurrentTemplateComponent();
          // Registering the child under its template name lets issueRefreshed look it up later by
          // the same "si" key.
          if (currentTemplateComponent_0 != null) {
            currentTemplateComponent_0.addChildTemplateComponent(renderedTemplateComponent_0.getTemplateName(), renderedTemplateComponent_0);
          }
          TemplateComponent.buildTemplateComponent(renderedTemplateComponent_0, builderContext);
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes to a separate JavaScript content block, not inline in the markup, and is
      // emitted only when items exist.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("//remember previously focused issue ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("var config = {content: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ip"))));
      builderContext.append("\", [])};");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // A global list object that already exists is re-initialised with the new content, not
      // created a second time.
      builderContext.append("if (similarIssuesList) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("similarIssuesList.init(config);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("similarIssuesList = new charisma.smartui.SimilarIssueList(config);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate without writing HTML; names and parameters
   * must match it so later renders find and reuse these children.
   */
  @SuppressWarnings(value = {"deprecation", "unchecked"})
  protected void doBuildComponentTree(java.util.Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(issues))) {
      for (final Entity issue : issues) {
        java.util.Map childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("issueRefreshed", ((SimilarIssuesList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        TemplateComponent renderedTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent renderedTemplateComponent_0 = null;
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = renderedTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("si", new Object[]{issue});
          renderedTemplateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (renderedTemplateComponent_0 != null) {
            renderedTemplateComponent_0.setTemplateParameters(childTemplateParameters);
          } else {
            renderedTemplateComponent_0 = new IssueItemLight_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(renderedTemplateComponent_0.getTemplateName(), renderedTemplateComponent_0);
        } else {
          // Without a current component the child is created detached and is not registered
          // anywhere.
          renderedTemplateComponent_0 = new IssueItemLight_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(renderedTemplateComponent_0, builderContext);

      }
    }
  }

  /**
   * Example: with A expanded, refreshing B closes A's item if its descriptionExpanded parameter is
   * true, then B becomes expanded; refreshing B again closes nothing.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // Skipped when nothing was expanded yet or the same issue refreshes again, and also when
        // the old issue no longer has a child.
        if (!(EntityOperations.equals(expanded, null)) && !(EntityOperations.equals(expanded, issue))) {
          if (getChildrenTemplateComponents(SimilarIssuesList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", new Object[]{expanded})) != null) {
            if ((Boolean) ((IssueItemLight_HtmlTemplateComponent) getChildrenTemplateComponents(SimilarIssuesList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", new Object[]{expanded}))).getTemplateParameters().get("descriptionExpanded")) {
              ((IssueItemLight_HtmlTemplateComponent) getChildrenTemplateComponents(SimilarIssuesList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", new Object[]{expanded}))).closeIssue();
            }
          }
        }
        // Recorded whatever the outcome above, so the next refresh compares against this issue.
        expanded = issue;

      }
    };
  }

  /**
   * Swaps the list and queues a refresh response for this component; the new list is not copied,
   * so later changes to it show up on the next render.
   */
  public void setIssues(java.util.List<Entity> issues) {
    this.issues = issues;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

}
