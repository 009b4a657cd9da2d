/*
 * Renders the search panel and handles its two buttons. The folder and query shown come from
 * filterData when it is given, and from the folder and q parameters otherwise. On a click, the
 * submitted values are read back from the folder select and the text field by their widget ids.
 * The search button redirects to the URL that SpecialFolders builds from these values, and the
 * save button opens the dialog from the editFolderDialog provider. When pagerInfo is present, a
 * StatusLine child named sl receives the same filterData and pagerInfo, both at render time and
 * during tree building.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The search panel: the folder to search in ("filterFolder"), the query ("searchField"), the
 * search button ("searchSubmit", which opens the issue list of the folder and query) and the
 * button to save the query as a search ("saveSearch", through the dialog "editFolderDialog"
 * gives). On the issue list the status line ("sl") follows.
 * Parameters: "filterData" (the list's search, or null), "pagerInfo" (the list's pages, or null),
 * "folder" and "q" (when there is no filterData), "editFolderDialog", "css".
 */
public class SearchBar_HtmlTemplateComponent extends TemplateComponent {
  public SearchBar_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public SearchBar_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public SearchBar_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public SearchBar_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public SearchBar_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SearchBar", params);
  }

  public SearchBar_HtmlTemplateComponent() {
    super(null, null, "SearchBar");
  }

  /**
   * The widget names used here are the same ones renderTemplate marks with
   * WidgetMarkup.attributes.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("searchSubmit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The redirect is sent as a command response. Because submittedQuery turns a missing value
        // into "", getUrl never receives a null query.
        Widget.addCommandResponseSafe(SearchBar_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(SearchBar_HtmlTemplateComponent.this, SpecialFolders.getUrl(submittedFolder(), submittedQuery())));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveSearch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The parameter holds a provider rather than the dialog itself, and it is invoked only on
        // click. If either the provider or the dialog it returns is null, the click does nothing.
        _FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent> provider = (_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) getTemplateParameters().get("editFolderDialog");
        EditWatchFolderDialog_HtmlTemplateComponent dialog = provider == null ? null : provider.invoke();
        if (dialog != null) {
          // Here the query comes first and the folder second, which is the reverse of the argument
          // order in the getUrl call above.
          dialog.showNew(submittedQuery(), submittedFolder());
        }
      }
    }));
  }

  private String submittedQuery() {
    // The value comes from what the browser submitted, so it reflects any edits made since render
    // rather than the q parameter; a null value becomes "".
    String query = (String) ControllerOperations.getLabeledInputValue(getWidget("searchField").getWidgetId(), String.class);
    return query == null ? "" : query;
  }

  private Entity submittedFolder() {
    // The folder is read from the select as submitted, so a folder other than the one rendered is
    // the one used.
    return (Entity) ControllerOperations.getLabeledInputValue(getWidget("filterFolder").getWidgetId(), Entity.class);
  }

  private FilterData filterData() {
    return (FilterData) getTemplateParameters().get("filterData");
  }

  private Entity folder() {
    // filterData takes priority: whenever it is set, the folder parameter is ignored, even if it
    // was given.
    return filterData() != null ? filterData().getFolder() : (Entity) getTemplateParameters().get("folder");
  }

  private String query() {
    if (filterData() != null) {
      // As in folder(), q is ignored whenever filterData is set. The query may still be null, and
      // renderTemplate shows a null query as an empty field.
      return filterData().getFilter().getInputQuery();
    }
    return (String) getTemplateParameters().get("q");
  }

  /**
   * Puts the query in the search field of the page.
   */
  public void setSearchFieldValue(final String query) {
    // The field is updated in the browser by an evaluated script instead of a re-render. Both the
    // widget id and the query are escaped as JavaScript string literals, and a null query clears
    // the field.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(getWidget("searchField").getWidgetId()));
        builderContext.append("\", [])).val(\"");
        builderContext.append(JsStringUtil.stringLiteral(query == null ? "" : query));
        builderContext.append("\");");
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  private Map<String, Object> statusLineParams() {
    // Only filterData and pagerInfo are passed on, so css, folder and q never reach the status
    // line.
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("filterData", filterData());
    params.put("pagerInfo", getTemplateParameters().get("pagerInfo"));
    return params;
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("searchPanel")});
    // The panel's element id is registered as the refresh target, and the same id expression is
    // checked again when the div is written below.
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    Entity folder = folder();
    String css = (String) getTemplateParameters().get("css");
    builderContext.appendIndent();
    builderContext.append("<div class=\"search-panel");
    // css is optional. A null or empty value adds nothing; otherwise the value is escaped and
    // appended after search-panel.
    if (css != null && css.length() > 0) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(css));
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("searchPanel")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<select class=\"search-panel__folder\" name=\"");
    builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("filterFolder")));
    builderContext.append("\"");
    WidgetMarkup.attributes(builderContext, "filterFolder");
    // The first option has an empty value and stands for "Everything". Since no option is marked
    // selected when there is no folder, browsers show this first option in that case.
    builderContext.append("><option value=\"\">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("SearchBar.Everything", new Object[0])));
    builderContext.append("</option>");
    // folderListed starts as true when there is no folder, so a null folder never gets an extra
    // option. Otherwise it becomes true only if the loop reaches that folder.
    boolean folderListed = EntityOperations.equals(folder, null);
    for (Entity f : SpecialFolders.getIssueFolders(user)) {
      builderContext.append("<option value=\"");
      builderContext.append(HtmlStringUtil.html(convert.toString(f)));
      builderContext.append("\"");
      if (EntityOperations.equals(f, folder)) {
        folderListed = true;
        builderContext.append(" selected=\"selected\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(f, "")));
      builderContext.append("</option>");
    }
    // A folder missing from the user's list is still shown, selected, as an extra last option. For
    // example, with user folders A and B and folder C being searched, the select reads Everything,
    // A, B, C with C selected.
    if (!folderListed) {
      builderContext.append("<option selected=\"selected\" value=\"");
      builderContext.append(HtmlStringUtil.html(convert.toString(folder)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(folder, "")));
      builderContext.append("</option>");
    }
    builderContext.append("</select>");
    builderContext.append("<input type=\"text\" class=\"search-panel__query\" name=\"");
    builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("searchField")));
    builderContext.append("\" value=\"");
    // A null query is shown as an empty text field.
    builderContext.append(HtmlStringUtil.html(query() == null ? "" : query()));
    builderContext.append("\"");
    WidgetMarkup.attributes(builderContext, "searchField");
    builderContext.append("/><button type=\"submit\" class=\"ring-btn search-panel__submit\"");
    WidgetMarkup.attributes(builderContext, "searchSubmit");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("SearchBar.Search", new Object[0])));
    builderContext.append("</button>");
    // The save button appears only for a signed-in user and only when a dialog provider is given;
    // the click handler still checks the provider for null.
    if (!((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest() && getTemplateParameters().get("editFolderDialog") != null) {
      builderContext.append("<button type=\"button\" class=\"ring-btn yt-btn_as-link search-panel__save\"");
      WidgetMarkup.attributes(builderContext, "saveSearch");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("SearchBar.Save_search", new Object[0])));
      builderContext.append("</button>");
    }
    builderContext.appendNewLine();
    // The status line is built only when pagerInfo is present. filterData may still be null here,
    // and StatusLine handles that case.
    if (getTemplateParameters().get("pagerInfo") != null) {
      // This uses the same child name, parameters and factory as doBuildComponentTree; only the
      // final flag differs.
      ChildTemplates.build(this, builderContext, "sl", null, statusLineParams(), new StatusLine_HtmlTemplateFactory(), true);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    // This repeats the pagerInfo condition from renderTemplate, so the sl child is created under
    // the same condition under which it is rendered.
    if (getTemplateParameters().get("pagerInfo") != null) {
      ChildTemplates.build(this, builderContext, "sl", null, statusLineParams(), new StatusLine_HtmlTemplateFactory(), false);
    }
  }
}
