/*
 * Holds the dialog's state in fields. showDlg sets the page, the filter data and the callback,
 * copies the filter's field sorts, and shows the dialog. The click handlers reverse or drop a sort
 * entry by index, toggle the manual-order flag, or toggle the user's stored hierarchy setting.
 * Every change re-renders the whole component through refresh. renderTemplate always writes the
 * outer div, but when the dialog is not shown the div is empty and hidden. "apply" hides the
 * dialog and then hands the result to the callback.
 */
package jetbrains.charisma.smartui.viewSettings;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The view settings dialog of the issue list. On the sort page the fields the list is sorted by
 * can be turned around or dropped, and a folder's manual order can be removed; "apply" hands the
 * new sort and whether the manual order goes to the page. On the visibility page the user chooses
 * whether subtasks are shown under their parent issues.
 */
public class ViewSettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public ViewSettingsDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ViewSettingsDialog", params);
  }

  public ViewSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "ViewSettingsDialog");
  }

  /**
   * All of these fields are reset by showDlg. Until showDlg is called, the dialog is not shown and
   * onApply is null.
   */
  private SettingsType type = SettingsType.SORT;
  private FilterData filterData;
  /**
   * Receives the new sort, or null, and the manual-order flag. apply checks for null before
   * calling it.
   */
  private _FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean> onApply;
  /**
   * Only FieldSort entries of the filter's sort are copied here. Other kinds of SortProperty are
   * left out, and so are missing from what apply hands on.
   */
  private List<FieldSort> sorts = new ArrayList<FieldSort>();
  /**
   * Only the checkbox handler changes this value. The checkbox is rendered only on the sort page
   * of a folder with a manual order, so anywhere else the value stays false as showDlg set it.
   */
  private boolean removeCustomOrder;
  private boolean shown;

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_flip")) {
      public void handle() {
        // The index comes from the "__param__index" value that methodLink writes into each link. A
        // missing or out-of-range index leaves the sorts unchanged and causes no refresh.
        Integer index = (Integer) ControllerOperations.getEventParameter("__param__index", Integer.class);
        if (index != null && index >= 0 && index < sorts.size()) {
          FieldSort sort = sorts.get(index);
          Boolean direction = sort.getSortDirection();
          // The entry is replaced with a new FieldSort rather than changed in place. TRUE becomes
          // FALSE, FALSE becomes TRUE, and a null direction becomes FALSE.
          sorts.set(index, new FieldSort(sort.getField(), direction == null ? Boolean.FALSE : !direction));
          refresh();
        }
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_remove")) {
      public void handle() {
        Integer index = (Integer) ControllerOperations.getEventParameter("__param__index", Integer.class);
        if (index != null && index >= 0 && index < sorts.size()) {
          // intValue makes Java pick List.remove(int), which removes by position. Passing the
          // Integer would pick remove(Object), which looks for an equal element instead.
          sorts.remove(index.intValue());
          refresh();
        }
      }
    });
    // Changes only the dialog's own flag. It takes effect only when apply passes it to the
    // callback.
    addEventHandler(new TemplateEventHandler(getWidget("removeCustomOrder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        removeCustomOrder = !removeCustomOrder;
        refresh();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("showHierarchy").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Writes directly to the current user's stored search request at the moment of the click,
        // not when apply is pressed. Cancel does not reverse it.
        UserSearchRequest request = searchRequest();
        request.setShowHierarchy(!request.isShowHierarchy());
        refresh();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("apply").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Hides and re-renders before calling back. On the visibility page the callback gets a
        // null sort and false. The sort it gets is a copy, so later changes to sorts do not reach
        // it.
        shown = false;
        refresh();
        if (onApply != null) {
          onApply.invoke(type == SettingsType.SORT ? new ArrayList<FieldSort>(sorts) : null, type == SettingsType.SORT && removeCustomOrder);
        }
      }
    }));
    // Only hides the dialog. The edited sorts and flag stay in the fields until the next showDlg
    // replaces them.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        shown = false;
        refresh();
      }
    }));
  }

  /**
   * Looks up the current user's search request on each call, so both the handler and the render
   * see the stored value.
   */
  private static UserSearchRequest searchRequest() {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * Renders this component again and queues the result as the command response, so the page
   * replaces the dialog's element.
   */
  private void refresh() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Opens the dialog on the page of the type, for the list the filter data describe; onApply gets
   * the new sort (null on the visibility page) and whether the manual order is to be removed.
   */
  public void showDlg(SettingsType type, FilterData filterData, _FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean> onApply) {
    // filterData must not be null, because its sort is read a few lines below.
    this.type = type;
    this.filterData = filterData;
    this.onApply = onApply;
    this.sorts = new ArrayList<FieldSort>();
    for (SortProperty sort : filterData.getSort()) {
      if (sort instanceof FieldSort) {
        sorts.add((FieldSort) sort);
      }
    }
    this.removeCustomOrder = false;
    this.shown = true;
    refresh();
  }

  /**
   * Writes a link that calls the event path with the given index. The path is escaped as a
   * JavaScript string literal first, and the whole script is then HTML-escaped because it sits
   * inside an onclick attribute. For example, index 2 gives {__param__index: 2}.
   */
  private void methodLink(TBuilderContext builderContext, String method, int index, String text) {
    builderContext.append("<a href=\"javascript:void(0)\" onclick=\"");
    builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(getEventPath(method)) + "\", {__param__index: " + index + "});"));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(text));
    builderContext.append("</a>");
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // Same id scheme as the div below, so refresh finds the dialog's element.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("viewSettingsDialog")});
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.appendIndent();
    builderContext.append("<div class=\"dialog view-settings-dialog");
    // When not shown, the div is still written, empty and with the class "hidden", so a later
    // refresh has an element to replace.
    if (!shown) {
      builderContext.append(" hidden");
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("viewSettingsDialog")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    if (shown) {
      builderContext.increaseIndent();
      builderContext.appendIndent();
      if (type == SettingsType.SORT) {
        builderContext.append("<div class=\"dialog__title\">");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("ViewSettingsDialog.Sort_by", new Object[0])));
        builderContext.append("</div><ul class=\"view-settings__sorts\">");
        // The link indexes are positions in the current sorts list. The flip and remove handlers
        // read that same list, and each change re-renders the list so the links match it again.
        for (int i = 0; i < sorts.size(); i++) {
          FieldSort sort = sorts.get(i);
          builderContext.append("<li>");
          // The field's presentation followed directly by the direction string of the sort.
          builderContext.append(HtmlStringUtil.html(sort.getField().getPresentation() + sort.getSortDirectionString()));
          builderContext.append(" ");
          methodLink(builderContext, "methodCall_flip", i, localizer.localizedMsg("ViewSettingsDialog.Reverse", new Object[0]));
          builderContext.append(" ");
          methodLink(builderContext, "methodCall_remove", i, localizer.localizedMsg("ViewSettingsDialog.Remove", new Object[0]));
          builderContext.append("</li>");
        }
        builderContext.append("</ul>");
        // The manual-order checkbox is offered only when the filter data name a folder for which
        // SpecialFolders.hasCustomOrder is true.
        if (filterData != null && !EntityOperations.equals(filterData.getFolder(), null) && SpecialFolders.hasCustomOrder(filterData.getFolder())) {
          builderContext.append("<label><input type=\"checkbox\"");
          WidgetMarkup.attributes(builderContext, "removeCustomOrder");
          if (removeCustomOrder) {
            builderContext.append(" checked=\"checked\"");
          }
          builderContext.append("/>");
          builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("ViewSettingsDialog.Remove_manual_order", new Object[0])));
          builderContext.append("</label>");
        }
      } else {
        builderContext.append("<div class=\"dialog__title\">");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("ViewSettingsDialog.View", new Object[0])));
        builderContext.append("</div><label><input type=\"checkbox\"");
        WidgetMarkup.attributes(builderContext, "showHierarchy");
        // The checkbox state is read from the stored search request, so it shows the result of a
        // showHierarchy click after the refresh.
        if (searchRequest().isShowHierarchy()) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("ViewSettingsDialog.Show_subtasks_under_their_parent_issues", new Object[0])));
        builderContext.append("</label>");
      }
      // Both pages share the same buttons, and the apply handler tells the pages apart by type.
      builderContext.append("<div class=\"dialog__buttons\"><button type=\"button\" class=\"ring-btn ring-btn_blue\"");
      WidgetMarkup.attributes(builderContext, "apply");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("ViewSettingsDialog.Apply", new Object[0])));
      builderContext.append("</button><button type=\"button\" class=\"ring-btn\"");
      WidgetMarkup.attributes(builderContext, "cancel");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("ViewSettingsDialog.Cancel", new Object[0])));
      builderContext.append("</button></div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
