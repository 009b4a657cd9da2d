/*
 * The folder field picks the dialog's mode: null means a new search is being saved through
 * showNew, and non-null means a saved search or tag opened through showEdit. save requires a
 * non-blank name. It then either stores a new search through the current user's search request, or
 * renames the folder, and for a saved query also updates the query and date. delete removes the
 * folder. Both close the dialog before calling "onSaveOrDelete". renderTemplate always writes the
 * outer div, but fills it only while the dialog is shown.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The dialog that saves a search under a name, or renames a saved search or tag (and changes the
 * query of a saved search) or deletes it. "onSaveOrDelete" gets the folder afterwards.
 * Parameters: "onSaveOrDelete", "allowRegularUiUpdate".
 */
public class EditWatchFolderDialog_HtmlTemplateComponent extends TemplateComponent {
  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "EditWatchFolderDialog", params);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent() {
    super(null, null, "EditWatchFolderDialog");
  }

  /**
   * The folder being edited; null while a new search is being saved.
   */
  private Entity folder;
  /**
   * For a new search: the folder the query is searched in, or null.
   */
  private Entity contextFolder;
  /**
   * The initial text of the query input. When saving a new search, it is used if no query value is
   * submitted. It is null when a tag is being edited.
   */
  private String query;
  /**
   * Set by open and cleared by close. It decides whether the dialog's body is rendered.
   */
  private boolean shown;

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the name and query from the submitted inputs. The query input is rendered only for
        // a new search or a saved query.
        save((String) ControllerOperations.getLabeledInputValue(getWidget("name").getWidgetId(), String.class), (String) ControllerOperations.getLabeledInputValue(getWidget("query").getWidgetId(), String.class));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        delete();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));
  }

  /**
   * Opens the dialog to save the query (searched in the context folder, which may be null) as a
   * new search.
   */
  public void showNew(String query, Entity contextFolder) {
    this.folder = null;
    this.contextFolder = contextFolder;
    this.query = query;
    open();
  }

  /**
   * Opens the dialog on a saved search or tag.
   */
  public void showEdit(Entity folder) {
    this.folder = folder;
    this.contextFolder = null;
    // Only a SavedQuery has its query loaded. For any other folder, the query is null and no query
    // input is shown.
    this.query = isSavedQuery(folder) ? PrimitiveAssociationSemantics.get(folder, "query", String.class, null) : null;
    open();
  }

  private static boolean isSavedQuery(Entity folder) {
    // The null check comes first, so _instanceOf is given only a non-null entity.
    return !EntityOperations.equals(folder, null) && DnqUtils._instanceOf(folder, "SavedQuery");
  }

  private void open() {
    shown = true;
    // open and close both re-render the component and queue the result as the command response.
    // Only the shown flag differs between them.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  private void close() {
    shown = false;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Closes first, then reads the callback from the template parameters on each call. If no
   * callback is set, the dialog only closes.
   */
  private void done(Entity changed) {
    close();
    _FunctionTypes._void_P1_E0<Entity> onSaveOrDelete = (_FunctionTypes._void_P1_E0<Entity>) getTemplateParameters().get("onSaveOrDelete");
    if (onSaveOrDelete != null) {
      onSaveOrDelete.invoke(changed);
    }
  }

  private void save(String name, String newQuery) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    // A null or blank name shows an error message and returns. Nothing is saved and the dialog
    // stays open.
    if (name == null || name.trim().length() == 0) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, localizer.localizedMsg("EditWatchFolderDialog.Name_is_required", new Object[0])));
      return;
    }
    Entity saved;
    if (EntityOperations.equals(folder, null)) {
      Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      // The name is trimmed. A null submitted query falls back to the query from showNew.
      saved = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(user).save(name.trim(), contextFolder, newQuery == null ? query : newQuery);
    } else {
      saved = folder;
      // The name is set on any kind of folder. The query and the date, in milliseconds, change
      // only for a saved query whose query was submitted.
      PrimitiveAssociationSemantics.set(folder, "name", name.trim(), String.class);
      if (isSavedQuery(folder) && newQuery != null) {
        PrimitiveAssociationSemantics.set(folder, "query", newQuery, String.class);
        PrimitiveAssociationSemantics.set(folder, "date", System.currentTimeMillis());
      }
    }
    done(saved);
  }

  private void delete() {
    // With no folder there is nothing to remove, so the dialog just closes without calling the
    // callback.
    if (EntityOperations.equals(folder, null)) {
      close();
      return;
    }
    // The reference is kept so the callback gets the removed entity. Clearing the field puts the
    // dialog back into new-search mode.
    Entity deleted = folder;
    EntityOperations.remove(deleted);
    folder = null;
    done(deleted);
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("editWatchFolderDialog")});
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.appendIndent();
    builderContext.append("<div class=\"dialog edit-watch-folder-dialog");
    if (!shown) {
      builderContext.append(" hidden");
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("editWatchFolderDialog")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    if (shown) {
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"dialog__title\">");
      // The title's message key depends on the mode: new search or edit.
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg(EntityOperations.equals(folder, null) ? "EditWatchFolderDialog.Save_search" : "EditWatchFolderDialog.Edit", new Object[0])));
      builderContext.append("</div>");
      builderContext.append("<label>");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditWatchFolderDialog.Name", new Object[0])));
      builderContext.append("<input type=\"text\" name=\"");
      builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("name")));
      builderContext.append("\" value=\"");
      // The name input is empty for a new search and shows the stored name when editing. A missing
      // stored name gives "".
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(folder, null) ? "" : PrimitiveAssociationSemantics.get(folder, "name", String.class, "")));
      builderContext.append("\"");
      WidgetMarkup.attributes(builderContext, "name");
      builderContext.append("/></label>");
      // The query input is shown for a new search or a saved query, matching where save may use a
      // submitted query.
      if (EntityOperations.equals(folder, null) || isSavedQuery(folder)) {
        builderContext.append("<label>");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditWatchFolderDialog.Query", new Object[0])));
        builderContext.append("<input type=\"text\" name=\"");
        builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("query")));
        builderContext.append("\" value=\"");
        builderContext.append(HtmlStringUtil.html(query == null ? "" : query));
        builderContext.append("\"");
        WidgetMarkup.attributes(builderContext, "query");
        builderContext.append("/></label>");
      }
      builderContext.append("<div class=\"dialog__buttons\"><button type=\"button\" class=\"ring-btn ring-btn_blue\"");
      WidgetMarkup.attributes(builderContext, "save");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditWatchFolderDialog.Save", new Object[0])));
      builderContext.append("</button>");
      // The delete button appears only in edit mode, but delete also handles being called without
      // a folder.
      if (!EntityOperations.equals(folder, null)) {
        builderContext.append("<button type=\"button\" class=\"ring-btn\"");
        WidgetMarkup.attributes(builderContext, "delete");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditWatchFolderDialog.Delete", new Object[0])));
        builderContext.append("</button>");
      }
      builderContext.append("<button type=\"button\" class=\"ring-btn\"");
      WidgetMarkup.attributes(builderContext, "cancel");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditWatchFolderDialog.Cancel", new Object[0])));
      builderContext.append("</button></div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
