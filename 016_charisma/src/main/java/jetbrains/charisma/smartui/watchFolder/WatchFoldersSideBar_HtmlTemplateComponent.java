/*
 * Writes one sidebar section and handles its two events. Clicking the title, which is possible
 * only in collapsible sections, flips the expanded state in the settings and sends a refresh of
 * this section. A folder's edit link calls methodCall_edit with the folder as a string; the
 * handler turns it back into an entity, checks it again and opens the dialog found through the
 * provider. Counts come from the shared FolderCounts when the section is drawn, and later through
 * the "ic" spans.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One section of the searches sidebar (projects, tags or saved searches, as "settings" gives
 * them): its title, which folds the section ("toggle"), and the pinned folders, each a link to its
 * issues with the number of them (a span "ic" + folder that the counts fill in when known) and,
 * for a tag or saved search the user may change, a link that opens the edit dialog.
 * Parameters: "settings" (an IssueFolderSidebarSettings), "counts" (FolderCounts), "filterData"
 * (the folder shown is marked), "editFolderDialog".
 */
public class WatchFoldersSideBar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor only passes its arguments on to TemplateComponent; those given no reference
   * name use "WatchFoldersSideBar".
   */
  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "WatchFoldersSideBar", params);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent() {
    super(null, null, "WatchFoldersSideBar");
  }

  /**
   * A toggle click flips getExpanded and refreshes this component, so the next render writes or
   * leaves out the folder list.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("toggle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueFolderSidebarSettings settings = settings();
        settings.setExpanded(!settings.getExpanded());
        Widget.addCommandResponseSafe(WatchFoldersSideBar_HtmlTemplateComponent.this, HtmlTemplate.refresh(WatchFoldersSideBar_HtmlTemplateComponent.this));
      }
    }));
    // The folder comes from the __param__folder value that renderTemplate writes through
    // typeConvertManager. A null folder, a missing provider or a folder the user may not update
    // does nothing, so the rule that hides the edit link is checked again when the event arrives.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_edit")) {
      public void handle() {
        Entity folder = (Entity) ControllerOperations.getEventParameter("__param__folder", Entity.class);
        _FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent> provider = (_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) getTemplateParameters().get("editFolderDialog");
        if (!EntityOperations.equals(folder, null) && provider != null && canEdit(folder)) {
          provider.invoke().showEdit(folder);
        }
      }
    });
  }

  /**
   * renderTemplate and the toggle handler use the result without a null check, so the parent must
   * pass "settings".
   */
  private IssueFolderSidebarSettings settings() {
    return (IssueFolderSidebarSettings) getTemplateParameters().get("settings");
  }

  /**
   * Only WatchFolder entities are editable, and only when WatchFolderImpl grants the current user
   * UPDATE on that folder.
   */
  private static boolean canEdit(Entity folder) {
    if (!DnqUtils._instanceOf(folder, "WatchFolder")) {
      return false;
    }
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isFolderAccessible(Operation.UPDATE, user, folder);
  }

  /**
   * A missing counts object leaves every counter empty, and missing filterData marks no folder as
   * selected.
   */
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("watchFoldersSideBar")});
    setRefreshElementId(elementId);
    IssueFolderSidebarSettings settings = settings();
    FolderCounts counts = (FolderCounts) getTemplateParameters().get("counts");
    FilterData filterData = (FilterData) getTemplateParameters().get("filterData");
    Entity current = filterData == null ? null : filterData.getFolder();
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    builderContext.appendIndent();
    builderContext.append("<div class=\"sidebar-section\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("watchFoldersSideBar")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sidebar-section__title");
    // Non-collapsible sections get neither the expanded/collapsed class nor the toggle widget, so
    // their title cannot fold them.
    if (settings.isCollapsible()) {
      builderContext.append(settings.getExpanded() ? " sidebar-section__title_expanded" : " sidebar-section__title_collapsed");
    }
    builderContext.append("\"");
    if (settings.isCollapsible()) {
      WidgetMarkup.attributes(builderContext, "toggle");
    }
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(settings.getName()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // A collapsed section writes only its title; the list is left out, not hidden.
    if (settings.getExpanded()) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"vert-list\">");
      // Only pinned folders are listed. Folders that SpecialFolders reports as hidden are skipped,
      // and the folder equal to the one in filterData is marked selected.
      for (Entity folder : settings.getFolders().getPinned()) {
        if (SpecialFolders.isHidden(DnqUtils.as(folder, "WatchFolder"))) {
          continue;
        }
        builderContext.append("<li class=\"vert-list-item");
        if (EntityOperations.equals(folder, current)) {
          builderContext.append(" vert-list-item_selected");
        }
        builderContext.append("\"><a href=\"");
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(folder, null)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(folder, "")));
        builderContext.append("</a> <span class=\"vert-list-item-counter\" id=\"");
        // updateCounts in Searches_HtmlTemplateComponent targets this id, so a count that becomes
        // known later replaces the text written here.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("ic", new Object[]{folder})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(counts == null ? "" : counts.count(folder)));
        builderContext.append("</span>");
        // The edit link appears only when a dialog provider was passed and canEdit holds, the same
        // two checks the event handler repeats.
        if (getTemplateParameters().get("editFolderDialog") != null && canEdit(folder)) {
          builderContext.append(" <a href=\"javascript:void(0)\" class=\"vert-list-item-edit\" onclick=\"");
          // The event path and folder string are escaped as JavaScript literals inside the call.
          // The whole call is then HTML-escaped because it sits in a double-quoted onclick
          // attribute.
          builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_edit")) + "\", {__param__folder: \"" + JsStringUtil.stringLiteral(convert.toString(folder)) + "\"});"));
          builderContext.append("\"><span class=\"edit-ico\"></span></a>");
        }
        builderContext.append("</li>");
      }
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
