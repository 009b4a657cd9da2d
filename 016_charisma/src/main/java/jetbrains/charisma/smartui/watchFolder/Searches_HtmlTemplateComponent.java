/*
 * Renders the searches sidebar as a div holding a hidden ticker span, the three folder sections
 * and the edit dialog, and keeps issue counts current in the open page. All three sections share
 * one FolderCounts object. It drives the ticker through the TimerControlledObject given to it. On
 * each tick, while ticking is on, the sidebar asks it for newly known counts and sends a script
 * that writes them into the counter spans. The sidebar registers with the updater in onEnter and
 * unregisters in onDestroy.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.filter.SideBarUpdater;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The searches sidebar: the user's projects ("psb"), tags ("tsb") and saved searches ("sqsb"),
 * each with the number of its issues, and the dialog that edits a tag or saved search ("ewfd").
 * Counts that are not known at once are fetched on the ticks of "countIssuesTicker" while some are
 * missing. The sidebar is known to the "sideBarUpdater" while it is open, so that changes of tags
 * and saved searches reach it.
 * Parameters: "filterData", "onWatchFolderSaveOrDelete", "allowRegularUiUpdate".
 */
public class Searches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor only passes controller, parent, reference name and parameters on to
   * TemplateComponent; those given no reference name use "Searches".
   */
  public Searches_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public Searches_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public Searches_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public Searches_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public Searches_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "Searches", params);
  }

  public Searches_HtmlTemplateComponent() {
    super(null, null, "Searches");
  }

  /**
   * The timer callbacks switch the ticker widget on and off. start converts the period to whole
   * milliseconds, so a five-second Period sends 5000 to HtmlTickComponent.start.
   */
  private final FolderCounts counts = new FolderCounts(new TimerControlledObject() {
    public void start(Period period) {
      ticking = true;
      Widget.addCommandResponseSafe(getWidget("countIssuesTicker"), HtmlTickComponent.start(getWidget("countIssuesTicker").getWidgetId(), (int) period.toStandardDuration().getMillis()));
    }

    public void stop() {
      // the ticks that still come are ignored
      ticking = false;
    }
  });
  /**
   * Gate for tick events: start and renderTemplate (when counts are already STARTED) set it, and
   * stop clears it.
   */
  private boolean ticking;

  public static FolderCounts get$Counts(Searches_HtmlTemplateComponent component) {
    return component.counts;
  }

  /**
   * A missing "allowRegularUiUpdate" becomes false, so dialogParams hands the dialog false rather
   * than null. The sidebar then registers with the updater under the current user.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).register(this, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * Pairs with the registration in onEnter, so the updater holds no destroyed sidebar.
   */
  protected void onDestroy() {
    ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).unregister(this);
  }

  /**
   * Each tick of the ticker widget refreshes the counts only while ticking is on.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("countIssuesTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ticking) {
          updateCounts();
        }
      }
    }));
  }

  /**
   * Writes the counts that have become known into the page.
   */
  private void updateCounts() {
    // counts.update fills this map with the folders whose counts it can now give. Each entry
    // becomes one jQuery statement that sets the text of the span whose id is the folder's "ic"
    // parameter string, the id WatchFoldersSideBar writes. Both id and count are escaped as
    // JavaScript string literals.
    final Map<Entity, Integer> known = new HashMap<Entity, Integer>();
    counts.update(known);
    // When nothing new is known, no script is sent, but counts.executeCommand below still runs.
    if (!known.isEmpty()) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          for (Map.Entry<Entity, Integer> entry : known.entrySet()) {
            builderContext.appendIndent();
            builderContext.append("$(\"#\" + \"");
            builderContext.append(JsStringUtil.stringLiteral(ParameterUtil.getParameterString("ic", new Object[]{entry.getKey()})));
            builderContext.append("\").text(\"");
            builderContext.append(JsStringUtil.stringLiteral(String.valueOf(entry.getValue())));
            builderContext.append("\");");
            builderContext.appendNewLine();
          }
        }
      }, false, this)));
    }
    counts.executeCommand();
  }

  /**
   * Looks up the "ewfd" child each time it is invoked. children builds the three sections before
   * the dialog, so the dialog child may not exist yet when their parameters are made.
   */
  private _FunctionTypes._return_P0_E0<EditWatchFolderDialog_HtmlTemplateComponent> dialogProvider() {
    return new _FunctionTypes._return_P0_E0<EditWatchFolderDialog_HtmlTemplateComponent>() {
      public EditWatchFolderDialog_HtmlTemplateComponent invoke() {
        return (EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("ewfd");
      }
    };
  }

  /**
   * Every section gets the same counts object and filterData, so one ticker serves all of them and
   * the shown folder is marked in whichever section holds it.
   */
  private Map<String, Object> sectionParams(IssueFolderSidebarSettings settings) {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("settings", settings);
    params.put("counts", counts);
    params.put("filterData", getTemplateParameters().get("filterData"));
    params.put("editFolderDialog", dialogProvider());
    return params;
  }

  private Map<String, Object> dialogParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("onSaveOrDelete", getTemplateParameters().get("onWatchFolderSaveOrDelete"));
    params.put("allowRegularUiUpdate", getTemplateParameters().get("allowRegularUiUpdate"));
    return params;
  }

  /**
   * With render true the children write their markup; with false, as from doBuildComponentTree,
   * only the component tree is built. The dialog is built last. Here only the saved-searches
   * section is requested as collapsible.
   */
  private void children(TBuilderContext builderContext, boolean render) {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    ChildTemplates.build(this, builderContext, "psb", null, sectionParams(new ProjectsSidebarSettings(user)), new WatchFoldersSideBar_HtmlTemplateFactory(), render);
    ChildTemplates.build(this, builderContext, "tsb", null, sectionParams(new TagsSidebarSettings(user)), new WatchFoldersSideBar_HtmlTemplateFactory(), render);
    ChildTemplates.build(this, builderContext, "sqsb", null, sectionParams(new SavedQuerySidebarSettings(user, true)), new WatchFoldersSideBar_HtmlTemplateFactory(), render);
    ChildTemplates.build(this, builderContext, "ewfd", null, dialogParams(), new EditWatchFolderDialog_HtmlTemplateFactory(), render);
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The refresh element id equals the div's id, so a refresh of this component replaces the
    // whole sidebar.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("searches")});
    setRefreshElementId(elementId);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sidebar-searches\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("searches")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"hidden\"");
    // The span only carries the ticker widget's attributes, which the tick events and the start
    // commands rely on.
    jetbrains.charisma.smartui.layout.WidgetMarkup.attributes(builderContext, "countIssuesTicker");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    children(builderContext, true);
    // When counts are already STARTED at render time, a script in the JavaScript block starts the
    // ticker. It uses a fixed 5000 ms, not the period that start would send.
    if (counts.isInState(FolderCounts.State.STARTED)) {
      // the counts start with their timer running
      ticking = true;
      builderContext.startContentBlock(HtmlTemplate.JAVASCRIPT_CONTENT);
      builderContext.appendIndent();
      builderContext.append(HtmlTickComponent.start(getWidget("countIssuesTicker").getWidgetId(), 5000).getScript());
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    children(builderContext, false);
  }
}
