/*
 * Renders a dismissible hint offering to move the fields pane, and handles its two links. Before
 * each render the current user is stored in the user field. renderTemplate shows the hint only for
 * a non-guest user with UPDATE_PROFILE permission whose display profile still has showProperties
 * set. Clicking either link leads to update, which clears showProperties so the hint stops
 * appearing. The flip link also moves the properties to the left and fires an optional callback,
 * while the hide link removes the hint in the browser and refreshes the parent component.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FlipProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * User captured by the before-render handler. renderTemplate and update both read it, so they
   * depend on that handler having run for this instance.
   */
  private Entity user;

  /**
   * As in the other templates, the constructors differ only in which of controller and parent they
   * pass; the missing one is null, and the name-less forms use "FlipProperties".
   */
  public FlipProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FlipProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FlipProperties", templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent() {
    super(null, null, "FlipProperties");
  }

  /**
   * Registers the before-render hook and one click handler per widget. The widget names "flip" and
   * "hide" match the getRefPath names written into the anchors in renderTemplate.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // This runs on every render, so the checks in renderTemplate use whatever user the
        // currentUser bean returns at render time.
        user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("flip").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        update(true);
      }
    }));
    // Hide click: a client-side script is queued first, then update(false) clears the profile flag
    // and refreshes the parent.
    addEventHandler(new TemplateEventHandler(getWidget("hide").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // remove the hint block on the client side
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The script looks up the hide link by its widget id, which is written as a JS string
            // literal. It then removes the link's parent element, which is the whole sidebar-info
            // div rendered below.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "hide"))));
            builderContext.append("\", [])).parent().remove();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, FlipProperties_HtmlTemplateComponent.this)));
        update(false);
      }
    }));
  }

  /**
   * Defaults the "fsi" parameter to false when it is absent, so later reads get a Boolean instead
   * of null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // All three conditions must hold: the user is not a guest, the user has UPDATE_PROFILE, and
    // the display profile's showProperties is still true. Once update clears that flag, the hint
    // is no longer rendered for this user.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_PROFILE, user) && ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(user).isShowProperties()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sidebar-info ");
      // Optional extra CSS class: css="compact" gives class="sidebar-info compact", and a missing
      // value leaves just "sidebar-info ".
      builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") : "");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute carries the widget's ref path, which ties this anchor to the "hide" click
      // handler registered in initEventHandlers. The id below is passed through checkId and
      // HTML-escaped.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hide"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hide")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Hide_and_do_not_suggest_anymore", new Object[0])));
      builderContext.append("\"");
      builderContext.append(" class=\"info-msg-close\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&times;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // Same wiring for the flip anchor, which links it to the handler that calls update(true).
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("flip"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("flip")})));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FlipProperties.Move_fields_pane_to_the_left_and_hide_this_message", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FlipProperties.You_can_change_its_position_in_your_profile", builderContext, new Object[0]);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Shared by both links: clearing showProperties on the stored user's profile hides the hint from
   * then on.
   */
  private void update(boolean flip) {
    ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(user).setShowProperties(false);
    if (flip) {
      ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).setShowPropertiesOnTheLeft(true);
      // The onFlipProperties callback is optional; when one is supplied, it runs only after both
      // profile changes.
      if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onFlipProperties")) != null) {
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onFlipProperties")).invoke();
      }
    } else {
      // Hide path: a refresh of the parent component is queued, and on re-render the cleared flag
      // keeps the hint out.
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    }
  }
}
