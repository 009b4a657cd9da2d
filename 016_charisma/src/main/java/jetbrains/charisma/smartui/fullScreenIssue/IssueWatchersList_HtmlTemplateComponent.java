/*
 * Renders an issue's watcher list as HTML and keeps its count current in the browser through
 * server-side events. onEnter sets allowRegularUiUpdate to false when absent and builds an
 * IssueWatchers helper from the "issue" parameter. Both renderTemplate and doBuildComponentTree
 * walk the direct watchers and then the watchers coming from duplicate issues, creating or reusing
 * one Watcher child component per watcher. beforeRender, called from inside renderTemplate, clears
 * the watcher cache on every render after the first and decides whether the "add watcher" link is
 * shown. updateCount sends JavaScript that writes the count into the watchersCount element;
 * invalidate and reload both lead to a forced recount.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueWatchersList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Watcher data for the "issue" parameter; it is only created in onEnter, so every other method
   * depends on onEnter having run first.
   */
  private IssueWatchers issueWatchers;
  /**
   * Set to true by onEnter and cleared by the first beforeRender, so only later renders reset the
   * cached watcher data.
   */
  private boolean firstRender;

  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller or parent given, the template name is fixed to "IssueWatchersList".
   */
  public IssueWatchersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueWatchersList", templateParameters);

  }

  public IssueWatchersList_HtmlTemplateComponent() {
    super(null, null, "IssueWatchersList");

  }

  @Override
  protected void initEventHandlers() {
    // Target of the call that invalidate sends to the browser; the __param__force value is read as
    // a Boolean and passed on as the force flag.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateCount")) {
      @Override
      public void handle() {
        updateCount((Boolean) ControllerOperations.getEventParameter("__param__force", Boolean.class));
      }
    });
  }

  protected void onEnter() {
    // Later code casts this parameter to Boolean and unboxes it, so it needs a value before any
    // render or count update.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      // false by default
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // The helper is rebuilt on each enter, which also discards any watcher data calculated
    // earlier.
    issueWatchers = new IssueWatchers((Entity) getTemplateParameters().get("issue"));
    firstRender = true;
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from the labeled input name "watchersList" and is registered as the refresh
    // element, so HtmlTemplate.refresh in reload re-renders this outer div.
    final String id = ParameterUtil.getParameterString(
      "id",
      new Object[]{
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList")
      }
    );
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // <div />
    builderContext.appendIndent();
    builderContext.append("<div");
    // cn
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(
      builderContext.checkId(
        "id",
        new Object[]{
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList")
        }
      )
    ));
    builderContext.append("\"");
    // class
    builderContext.append(" class=\"");
    // The dropdown list class applies only when allowRegularUiUpdate is true; otherwise the class
    // attribute is empty.
    builderContext.append(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) ? "fsi__sidebar-dropdown__list" : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // beforeRender has side effects (it clears firstRender and may reset the cache), so it must
    // run exactly once per render, before the watcher lists are read below.
    if (((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).beforeRender()) {
      // <a />
      builderContext.appendIndent();
      builderContext.append("<a");
      // cn
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addWatcher"));
      builderContext.append("\"");
      // p0
      builderContext.append(" p0=\"");
      // The p0 attribute carries the watcher presentation converted to a string by the
      // typeConvertManager bean; the same presentation is also part of the link's id.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(UserPresentation.getWatcher())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // id
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(
        builderContext.checkId(
          "id",
          new Object[]{
            builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addWatcher"),
            UserPresentation.getWatcher()
          }
        )
      ));
      builderContext.append("\"");
      // class
      builderContext.append(" class=\"add-watcher\"");
      // href
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueWatchersList.Add_watcher", builderContext, new Object[]{});
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // <div />
    builderContext.appendIndent();
    builderContext.append("<div");
    // The three-column layout applies only when allowRegularUiUpdate is false.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      // class
      builderContext.append(" class=\"column-3\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Direct watchers are listed only when there is at least one and the helper reports them
    // accessible; they are written in the order that UserPresentation.sort returns.
    if (!(QueryOperations.isEmpty(issueWatchers.getWatchers())) && (issueWatchers.isAccessible())) {
      for (Entity watcher : UserPresentation.sort(issueWatchers.getWatchers())
        ) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("watcher", watcher);
        // The child shows its own issue as the current one, so no initial issue is shown.
        childTemplateParameters.put("showInitiallIssue", false);
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          // The child name is derived from "w" and the watcher, so the same watcher maps to the
          // same name on every render and an existing child is reused with fresh parameters
          // instead of being created again.
          String childTemplateName = ParameterUtil.getParameterString("w", new Object[]{watcher});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built detached, with no controller, parent
          // or name.
          childTemplateComponent = new Watcher_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("w");
        childTemplateComponent.setCallParam(watcher);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its name is what lets the next render find it through
          // getOldChildTemplateComponent.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The duplicates map goes from each watcher to the issue that is passed to that watcher's
    // child; this section needs at least one entry and accessible watchers.
    if ((MapSequence.fromMap(issueWatchers.getDuplicatesWatchers()).isNotEmpty()) && (issueWatchers.isAccessible())) {
      // <div />
      builderContext.appendIndent();
      // Exactly one of the two classes is written, followed by a space; for example, with
      // allowRegularUiUpdate false the result is class="watchers-role ".
      builderContext.append("<div class=\"");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("watchers-role");
      }
      builderContext.append(" ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("fsi__sidebar-dropdown__list__title");
      }
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueWatchersList.Watchers_for_duplicated_issues", builderContext, new Object[]{});
      builderContext.append("</div>");
      builderContext.appendNewLine();

      // <div />
      builderContext.appendIndent();
      builderContext.append("<div");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        // class
        builderContext.append(" class=\"column-3\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Entity watcher : UserPresentation.sort(MapSequence.fromMap(issueWatchers.getDuplicatesWatchers()).keySet())
        ) {

        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        // Here the child gets the duplicate issue taken from the map for this watcher, not this
        // component's own issue, and showInitiallIssue is true.
        childTemplateParameters.put("issue", MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueWatchers.getDuplicatesWatchers()).get(watcher));
        childTemplateParameters.put("watcher", watcher);
        childTemplateParameters.put("showInitiallIssue", true);
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("w", new Object[]{watcher});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Watcher_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("w");
        childTemplateComponent.setCallParam(watcher);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")
    ) && (QueryOperations.isEmpty(issueWatchers.getWatchers())) && MapSequence.fromMap(issueWatchers.getDuplicatesWatchers()).isEmpty()) {

      builderContext.appendIndent();
      builderContext.append("<span class=\"fsi__sidebar-dropdown__list__i\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueWatchersList.Issue_has_no_watchers", builderContext, new Object[]{});
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child component tree without writing output, using the same loops, names and
   * parameters as renderTemplate so that both produce the same children; a change to one loop has
   * to be made in the other as well.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(issueWatchers.getWatchers())) && (issueWatchers.isAccessible())) {
      for (Entity watcher : UserPresentation.sort(issueWatchers.getWatchers())
        ) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("watcher", watcher);
        childTemplateParameters.put("showInitiallIssue", false);
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("w", new Object[]{watcher});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // The child is registered under its name so that later renders reuse it.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, a detached child is built from the parameters alone.
          childTemplateComponent = new Watcher_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }

    if ((MapSequence.fromMap(issueWatchers.getDuplicatesWatchers()).isNotEmpty()) && (issueWatchers.isAccessible())) {
      for (Entity watcher : UserPresentation.sort(MapSequence.fromMap(issueWatchers.getDuplicatesWatchers()).keySet())
        ) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        // Same rule as in rendering: the duplicate issue taken from the map becomes the child's
        // issue.
        childTemplateParameters.put("issue", MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueWatchers.getDuplicatesWatchers()).get(watcher));
        childTemplateParameters.put("watcher", watcher);
        childTemplateParameters.put("showInitiallIssue", true);
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("w", new Object[]{watcher});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Watcher_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * No response is sent unless the watchers are accessible or the current user has UPDATE_WATCHES
   * permission on the issue; the helper recalculates only when forced or when it has not been
   * calculated yet.
   */
  public void updateCount(final boolean force) {
    if (issueWatchers.isAccessible() || ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE_WATCHES, (Entity) getTemplateParameters().get("issue"))) {
      if (force || !(issueWatchers.isCalculated())) {
        issueWatchers.calculate();
      }
      // The count is captured in a final local so the script builder below can read it.
      final int count = issueWatchers.getSize();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var size = ");
          builderContext.append(String.valueOf(count));
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The generated script writes the count into the watchersCount element; for example, a
          // count of 3 gives "3" when allowRegularUiUpdate is true and " (3)" when it is false,
          // and a count of 0 clears the text.
          builderContext.append("$(\"#\" + \"watchersCount\").text(size > 0 ?(");
          builderContext.append(Boolean.toString(((Boolean) getTemplateParameters().get("allowRegularUiUpdate"))));
          builderContext.append(" ?size :' (' + size + ')') :'');");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Returns true only when regular-update mode is off and the user may update watches on the
   * issue; renderTemplate uses this to decide whether to show the add-watcher link.
   */
  public boolean beforeRender() {
    if (firstRender) {
      firstRender = false;
    } else {
      reset();
    }
    return !(((Boolean) getTemplateParameters().get("allowRegularUiUpdate"))) && (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE_WATCHES, (Entity) getTemplateParameters().get("issue")));
  }

  /**
   * Re-renders the list markup and then forces a recount, so the displayed count matches the
   * refreshed list.
   */
  public void reload() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    updateCount(true);
  }

  private void reset() {
    issueWatchers.reset();
  }

  /**
   * Clears the cached watchers and sends a script that calls the updateCount event with force set
   * to true, so the recount happens in a later request made by the browser.
   */
  public void invalidate() {
    reset();
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_updateCount")));
        builderContext.append("\", {__param__force: true});");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
