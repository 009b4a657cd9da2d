/*
 * Renders a small action menu for one issue folder as seen for a given user, and handles the
 * menu's two click events. renderTemplate writes an outer span with up to two links: an edit link
 * when canEditWatchFolder allows it and a pin toggle when canHideFolder allows it. Both links are
 * left out when readOnlyView is true. The template parameters issueFolder, user, folderAction and
 * readOnlyView are shared by rendering, the permission checks and the handlers. Rendering unboxes
 * readOnlyView, so it relies on onEnter having filled in a default. The pin handler flips the
 * user's pinned state, calls folderAction, and asks for this component to be re-rendered under the
 * element id that renderTemplate registers.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose expected parameters are issueFolder, folderAction (a two-argument
 * callback that may be absent), user, and optionally readOnlyView.
 */
public class WatchFolderMenu_HtmlTemplateComponent extends TemplateComponent {
  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // issueFolder, folderAction, user
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    // issueFolder, folderAction, user
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // issueFolder, folderAction, user
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "WatchFolderMenu"; the ones without a parameter
   * map leave the parameters to the superclass.
   */
  public WatchFolderMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // issueFolder, folderAction, user
    super(null, null, "WatchFolderMenu", templateParameters);
  }

  public WatchFolderMenu_HtmlTemplateComponent() {
    super(null, null, "WatchFolderMenu");
  }

  protected void initEventHandlers() {
    {

      // The pin handler works on the folder read from request parameter 0, not on the issueFolder
      // template parameter; the rendered pin link writes the folder into its p0 attribute.
      addEventHandler(new TemplateEventHandler(getWidget("pin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The new state is the negation of isNotUnpinned for this user. If the folder currently
          // counts as pinned, the click unpins it, and the other way round.
          boolean pinned = !((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "IssueFolder")).isNotUnpinned(((Entity) WatchFolderMenu_HtmlTemplateComponent.this.getTemplateParameters().get("user")), ((Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
          ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "IssueFolder")).setPinned(((Entity) WatchFolderMenu_HtmlTemplateComponent.this.getTemplateParameters().get("user")), pinned, ((Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
          // folderAction is optional. When it is present it receives the folder and false, and
          // false is what marks this as a pin change rather than a settings request.
          if (((_FunctionTypes._void_P2_E0) WatchFolderMenu_HtmlTemplateComponent.this.getTemplateParameters().get("folderAction")) != null) {
            ((_FunctionTypes._void_P2_E0) WatchFolderMenu_HtmlTemplateComponent.this.getTemplateParameters().get("folderAction")).invoke(HtmlComponentUtil.getParameter(0, Entity.class), false);
          }
          // Sends a refresh for this component so the eye icon and its title reflect the state
          // just saved; without it the page keeps the old icon.
          Widget.addCommandResponseSafe(WatchFolderMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(WatchFolderMenu_HtmlTemplateComponent.this));
        }
      }));
    }

    {

      // The settings click only forwards the folder to folderAction with true. It changes no state
      // and sends no refresh, and nothing happens if no callback was passed.
      addEventHandler(new TemplateEventHandler(getWidget("showSettingsDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          if (((_FunctionTypes._void_P2_E0) WatchFolderMenu_HtmlTemplateComponent.this.getTemplateParameters().get("folderAction")) != null) {
            ((_FunctionTypes._void_P2_E0) WatchFolderMenu_HtmlTemplateComponent.this.getTemplateParameters().get("folderAction")).invoke(HtmlComponentUtil.getParameter(0, Entity.class), true);
          }
        }
      }));
    }
  }

  protected void onEnter() {

    {
      // renderTemplate casts readOnlyView to Boolean and unboxes it, so a missing value would fail
      // there; here it defaults to false, which shows the links.
      if (this.getTemplateParameters().get("readOnlyView") == null) {
        this.getTemplateParameters().put("readOnlyView", false);
      }
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The element id is built from this component's labeled input name plus the folder, so each
    // folder's menu gets its own id. Registering it with setRefreshElementId is what lets
    // HtmlTemplate.refresh in the pin handler replace this span.
    id = ParameterUtil.getParameterString("id", new Object[]{(Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderMenu"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")});
    setRefreshElementId(id);
    // If the framework chooses to render this component hidden, tryRenderHidden has already
    // produced the output and nothing below runs.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderMenu"));
    builderContext.append("\"");
    // p0 carries the folder converted to a string by the typeConvertManager bean and HTML-escaped;
    // the event handlers read it back as parameter 0.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{(Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderMenu"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")})));
    builderContext.append("\"");
    builderContext.append(" class=\"vert-list-actions ");
    // The word hidden is appended to the class list only when the user may neither edit nor hide
    // the folder. The span itself is still emitted in every case, including readOnlyView, where it
    // stays empty.
    if (!(((WatchFolderMenu_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).canEditWatchFolder()) && !(((WatchFolderMenu_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).canHideFolder())) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (!((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyView")))) {
      // Edit link: its click is routed to the showSettingsDialog handler, and its title is the
      // localized General.Edit text.
      if (((WatchFolderMenu_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).canEditWatchFolder()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showSettingsDialog"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{(Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showSettingsDialog"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")})));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html((((WatchFolderMenu_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).getEditMessage())));
        builderContext.append("\"");
        builderContext.append(" class=\"vert-list-action\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"small-edit-active-ico\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // Pin link: its click is routed to the pin handler, and its inner span carries the localized
      // Pin or Unpin title.
      if (((WatchFolderMenu_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).canHideFolder()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pin"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{(Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pin"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")})));
        builderContext.append("\"");
        builderContext.append(" class=\"vert-list-action\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span title=\"");
        builderContext.append(HtmlStringUtil.html((((WatchFolderMenu_HtmlTemplateComponent) (builderContext.getCurrentTemplateComponent())).getPinMessage())));
        builderContext.append("\" class=\"");
        // The icon class follows the same isNotUnpinned test as getPinMessage: eye-ico-active when
        // it is true, otherwise eye-ico.
        builderContext.append((((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder")), "IssueFolder")).isNotUnpinned(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueFolder"))) ? "eye-ico-active" : "eye-ico"));
        builderContext.append("\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Decides whether the edit link is offered. The tests run in order: missing folder, guest viewer
   * and non-explicit folder each give false before any access check is made.
   */
  public boolean canEditWatchFolder() {

    if (EntityOperations.equals(((Entity) getTemplateParameters().get("issueFolder")), null)) {
      return false;
    }
    if ((((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
      return false;
    }
    // Only folders that the folder class reports as explicit can be edited from this menu.
    if (!(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issueFolder")), "IssueFolder")).isExplicit(((Entity) getTemplateParameters().get("issueFolder"))))) {
      return false;
    }
    // When the menu is for the viewer's own account, any one of the SHARE, UPDATE or DELETE rights
    // on the folder is enough. For another user's menu, folder rights are not checked; the viewer
    // needs UPDATE access to that user's profile instead.
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("user")), (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
      return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issueFolder")), "IssueFolder")).isFolderAccessible(Operation.SHARE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), ((Entity) getTemplateParameters().get("issueFolder"))) || ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issueFolder")), "IssueFolder")).isFolderAccessible(Operation.UPDATE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), ((Entity) getTemplateParameters().get("issueFolder"))) || ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issueFolder")), "IssueFolder")).isFolderAccessible(Operation.DELETE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), ((Entity) getTemplateParameters().get("issueFolder")));
    } else {
      return ((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.UPDATE, ((Entity) getTemplateParameters().get("user")));
    }
  }

  /**
   * Decides whether the pin link is offered. It repeats the folder and guest tests of
   * canEditWatchFolder but skips the explicit-folder and folder-rights checks.
   */
  private boolean canHideFolder() {

    if (EntityOperations.equals(((Entity) getTemplateParameters().get("issueFolder")), null)) {
      return false;
    }
    if ((((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
      return false;
    }
    // A signed-in viewer may always pin or unpin folders in their own menu.
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("user")), (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
      return true;
    }
    // For someone else's menu, pinning requires UPDATE access to that user's profile.
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.UPDATE, ((Entity) getTemplateParameters().get("user")));
  }

  /**
   * Picks the localized Unpin text when isNotUnpinned is true for the user, otherwise the Pin
   * text, so the tooltip names the action a click would take.
   */
  private String getPinMessage() {

    return (((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issueFolder")), "IssueFolder")).isNotUnpinned(((Entity) getTemplateParameters().get("user")), ((Entity) getTemplateParameters().get("issueFolder"))) ? (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WatchFolderMenu.Unpin", new Object[0])) : (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WatchFolderMenu.Pin", new Object[0])));
  }

  private String getEditMessage() {

    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Edit", new Object[0]);
  }
}
