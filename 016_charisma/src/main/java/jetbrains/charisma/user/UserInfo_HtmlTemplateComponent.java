/*
 * Renders a user's visible name, linked to their profile when the profile may be viewed, followed
 * by an optional online-status marker. onEnter sets the hideOnlineStatus flag to false when it is
 * missing, before rendering reads it. renderTemplate chooses the markup by calling
 * isProfileAccesible and isOnline on the current component. Those methods query the
 * userProfileService and sessionManager beans with the user template parameter each time they run.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.charisma.maintenance.SessionManager;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
  public UserInfo_HtmlTemplateComponent(TemplateComponent parent, String name, Map<String, Object> parameters) {
    super(null, parent, name, parameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateComponent parent, String name) {
    super(null, parent, name);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> parameters) {
    super(actionController, null, name, parameters);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parent, String name, Map<String, Object> parameters) {
    super(actionController, parent, name, parameters);
  }

  public UserInfo_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "UserInfo", parameters);
  }

  public UserInfo_HtmlTemplateComponent() {
    super(null, null, "UserInfo");
  }

  /**
   * Rendering casts this flag straight to Boolean, so a missing value has to be replaced here
   * first.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hideOnlineStatus") == null) {
      getTemplateParameters().put("hideOnlineStatus", false);
    }
  }

  protected void renderTemplate(Map<String, Object> params, TBuilderContext context) {
    context.appendIndent();
    // An anchor to the profile URL is written only when isProfileAccesible holds; otherwise the
    // same escaped visible name goes into a plain span. Both branches show identical text with the
    // user-name class.
    if (((UserInfo_HtmlTemplateComponent) context.getCurrentTemplateComponent()).isProfileAccesible()) {
      context.append("<a");
      context.append(" class=\"user-name\"");
      context.append(" href=\"");
      context.append(HtmlStringUtil.html(((UserProfileService) ServiceLocator.getBean("userProfileService")).getProfileUrl((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      context.append("\">");
      context.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      context.append("</a>");
    } else {
      context.append("<span");
      context.append(" class=\"user-name\"");
      context.append(">");
      context.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      context.append("</span>");
    }
    context.appendNewLine();
    // The status span is emitted unless hideOnlineStatus is true. Only online users get the
    // user-online class and a localized title, so offline users get an empty span with just the
    // user-status class.
    if (!(Boolean) context.getCurrentTemplateComponent().getTemplateParameters().get("hideOnlineStatus")) {
      context.appendIndent();
      context.append("<span");
      // isOnline is evaluated here and again for the class below, so each render queries the
      // session and profile services twice.
      if (((UserInfo_HtmlTemplateComponent) context.getCurrentTemplateComponent()).isOnline()) {
        context.append(" title=\"");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserOnline.User_online", context);
        context.append("\"");
      }
      context.append(" class=\"user-status ");
      if (((UserInfo_HtmlTemplateComponent) context.getCurrentTemplateComponent()).isOnline()) {
        context.append("user-online");
      }
      context.append("\"></span>");
      context.appendNewLine();
    }
  }

  /**
   * A profile counts as accessible only if it may be read and the user is neither a service user
   * nor a system user. Evaluation stops at the first false check, so for an unreadable profile the
   * user type is never examined.
   */
  public boolean isProfileAccesible() {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.READ, (Entity) getTemplateParameters().get("user")) && !((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).isService((Entity) getTemplateParameters().get("user")) && !((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).isSystem((Entity) getTemplateParameters().get("user"));
  }

  /**
   * Online requires both an active session in the session manager and online-status tracking
   * switched on in the user's general profile. A user who turns tracking off always appears
   * offline.
   */
  public boolean isOnline() {
    return ((SessionManager) ServiceLocator.getBean("sessionManager")).isOnline((Entity) getTemplateParameters().get("user")) && ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile((Entity) getTemplateParameters().get("user")).isTrackOnlineStatus();
  }
}
