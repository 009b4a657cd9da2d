/*
 * Renders one watcher of an issue as a sidebar entry: an optional star icon, the watcher's name,
 * and a popup panel holding a WatcherDetails child component. The name is linked to the watcher's
 * profile when that profile is readable. Before each render, the before-render handler computes
 * the name, the truncation flag and the star flags, and renderTemplate then reads them, so these
 * fields are state shared between the two. Both doBuildComponentTree and renderTemplate attach the
 * child under the ref name "wd", which showPopup looks up to reload it. Mouse and click handlers
 * on the "user" and "star" widgets reply with JavaScript command responses that show or hide the
 * popup or open the command dialog.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects the template parameters "watcher" and "issue" to hold entities; onEnter gives
 * "showInitiallIssue" and "allowRegularUiUpdate" a default of false.
 */
public class Watcher_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Every constructor passes the controller, parent, name and parameters straight to
   * TemplateComponent, using null where one is not given; the forms without a name use the
   * template name "Watcher".
   */
  public Watcher_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Watcher", templateParameters);
  }

  public Watcher_HtmlTemplateComponent() {
    super(null, null, "Watcher");
  }

  public Watcher_HtmlTemplateComponent(TemplateComponent parentTemplate, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplate, name, templateParameters);
  }

  public Watcher_HtmlTemplateComponent(TemplateActionController controller, String name, Map<String, Object> templateParameters) {
    super(controller, null, name, templateParameters);
  }

  public Watcher_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplate, String name, Map<String, Object> templateParameters) {
    super(controller, parentTemplate, name, templateParameters);
  }

  public Watcher_HtmlTemplateComponent(TemplateComponent parentTemplate, String name) {
    super(null, parentTemplate, name);
  }

  /**
   * The before-render handler sets these flags: showStar when the watcher's star tag is on the
   * issue, and blurStar when that star is shown but no listed notification rule is active for it.
   */
  private boolean showStar;
  private boolean blurStar;
  private boolean showPopUp;
  /**
   * Holds the watcher's full display name; nameIsLong records whether it is longer than
   * maxNameLenght, which makes getNamePresentation cut it.
   */
  private String name;
  private boolean nameIsLong;
  /**
   * Set to 35 in onEnter; it is the cut-off length for the displayed name.
   */
  private int maxNameLenght;



  /**
   * Installs the before-render computation and five widget event handlers; the handlers read
   * template parameters when the event fires rather than cached fields.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Recomputed on every render so the name follows the current watcher entity.
        name = UserPresentation.name(((Entity)getTemplateParameters().get("watcher")));
        nameIsLong = name.length() > maxNameLenght;
        // Resets the defaults for this render: no star and popup enabled; blurStar is assigned
        // only inside the star branch below.
        showStar = false;
        showPopUp = true;
        // The star is a tag entity belonging to the watcher; showStar becomes true only when the
        // watcher has one and the issue's tags contain it.
        StarService starService = (StarService)ServiceLocator.getBean("starService");
        Entity star = starService.findStar(((Entity)getTemplateParameters().get("watcher")));
        if ((!(EntityOperations.equals(star, null)))) {
          Iterable<Entity> issueTags = AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("issue")), "tags");
          if (QueryOperations.<Entity>contains(issueTags, star)) {
            showStar = true;
            // The star starts blurred and stays that way unless a matching rule is found below.
            blurStar = true;
            // the star is shown active only if the watcher is notified on at least one of these rules
            if (watcherNotificationsEnabled()) {
              RuleType[] ruleTypes = new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE};
              // Fetches the watch rule that links this watcher to their star folder; each rule
              // type is then tested against it.
              Entity rule = ((WatchFolderImpl)((WatchFolderImpl)DnqUtils.<WatchFolderImpl>getPersistentClassInstance(star, "WatchFolder"))).getWatchRule(((Entity)getTemplateParameters().get("watcher")), star);
              for (RuleType ruleType : ruleTypes) {
                // The first rule type that holds clears blurStar, and the break skips the
                // remaining checks.
                Boolean predicate = ((WatchRuleImpl)((WatchRuleImpl)DnqUtils.<WatchRuleImpl>getPersistentClassInstance(rule, "WatchRule"))).is(ruleType, rule);
                if ((predicate)) {
                  blurStar = false;
                  break;
                }
              }
            }
          }
        }
      }
    };
    // Hovering the name link opens the popup and leaving it closes it; the "user" widget is
    // rendered only when the watcher's profile is readable.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("user").getEventName("mouseover"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showPopup();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("user").getEventName("mouseout"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        hidePopup();
      }
    }));
    // The star handlers repeat the profile read check because the star is rendered whether or not
    // the profile is accessible, unlike the name link.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("star").getEventName("mouseover"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserProfileService ups = (UserProfileService)ServiceLocator.getBean("userProfileService");
        Boolean profileAccessible = ups.isProfileAccessible(Operation.READ, ((Entity)getTemplateParameters().get("watcher")));
        if ((profileAccessible)) {
          showPopup();
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("star").getEventName("mouseout"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserProfileService ups = (UserProfileService)ServiceLocator.getBean("userProfileService");
        Boolean profileAccessible = ups.isProfileAccessible(Operation.READ, ((Entity)getTemplateParameters().get("watcher")));
        if ((profileAccessible)) {
          hidePopup();
        }
      }
    }));
    // Clicking the star opens the command dialog filled with the localized unstar command followed
    // by a space and the watcher's login. For a watcher other than the current user, it first
    // requires UPDATE_WATCHERS permission on the issue's project and returns without a response if
    // that permission is missing.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("star").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CurrentUserProvider user = (CurrentUserProvider)ServiceLocator.getBean("currentUser");
        Boolean isCurrentUser = EntityOperations.equals(((Entity)getTemplateParameters().get("watcher")), user.get());
        if ((!(isCurrentUser))) {
          // The issue is read from request parameter 0, which matches the issue written into the
          // star's p0 attribute by renderTemplate.
          Entity issue = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
          Entity project = AssociationSemantics.<Entity>getToOne(issue, "project");
          CurrentUserProvider user1 = (CurrentUserProvider)ServiceLocator.getBean("currentUser");
          if (!(((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(user1.get(), "User")).hasPermission(Permission.UPDATE_WATCHERS, project, user1.get()))) {
            return;
          }
        }
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext __tbuilder__) {
            __tbuilder__.appendIndent();
            __tbuilder__.appendIndent();
            __tbuilder__.append("commandDialog.show(\"");
            // Both parts pass through JsStringUtil.stringLiteral so quotes in the command name or
            // login cannot break the emitted JavaScript string; a missing login becomes "<no
            // user>".
            __tbuilder__.append(JsStringUtil.stringLiteral(PredefinedCommandType.unstar.getName(ApplicationMetaDataImpl.getLocale())));
            __tbuilder__.append("\" + \" \" + \"");
            __tbuilder__.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get(((Entity)getTemplateParameters().get("watcher")), "login", String.class, "<no user>")));
            __tbuilder__.append("\");");
            __tbuilder__.appendNewLine();
            __tbuilder__.appendNewLine();
          }
        }, false, (TemplateComponent)Watcher_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Fills absent boolean parameters with false so the Boolean casts and unboxing in renderTemplate
   * never meet null; a value that was passed in is kept.
   */
  protected void onEnter() {
    if ((getTemplateParameters().get("showInitiallIssue") == null)) {
      getTemplateParameters().put("showInitiallIssue", false);
    }
    if ((getTemplateParameters().get("allowRegularUiUpdate") == null)) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    maxNameLenght = 35;
  }

  /**
   * Emits the entry markup. The star div, the name link and the popup carry cn ref paths and
   * checked ids so the event handlers and showPopup can address them on the client.
   */
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext __tbuilder__) {
    __tbuilder__.appendIndent();
    __tbuilder__.append("");
    __tbuilder__.appendNewLine();
    __tbuilder__.appendIndent();
    __tbuilder__.append("<div class=\"");
    // allowRegularUiUpdate selects exactly one CSS class: the dropdown list item class when true
    // and column-3-item when false; in both cases the separating space is still written.
    if ((((Boolean)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      __tbuilder__.append("fsi__sidebar-dropdown__list__i");
    }
    __tbuilder__.append(" ");
    if ((!(((Boolean)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))))) {
      __tbuilder__.append("column-3-item");
    }
    __tbuilder__.append("\">");
    __tbuilder__.appendNewLine();
    __tbuilder__.increaseIndent();
    if ((showStar)) {
      __tbuilder__.appendIndent();

      __tbuilder__.append("<");
      __tbuilder__.append("div");
      __tbuilder__.append(" cn=\"");
      __tbuilder__.append(__tbuilder__.getCurrentTemplateComponent().getRefPath("star"));
      __tbuilder__.append("\"");
      __tbuilder__.append(" p0=\"");
      // p0 carries the issue converted to a string by typeConvertManager and HTML-escaped; the
      // click handler reads it back as parameter 0.
      __tbuilder__.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __tbuilder__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__tbuilder__);

      __tbuilder__.append(" id=\"");

      // The issue is passed to checkId together with the star's input name, so the id depends on
      // both.
      __tbuilder__.append(HtmlStringUtil.html(__tbuilder__.checkId("id", new Object[]{__tbuilder__.getCurrentTemplateComponent().getFullLabeledInputName("star"), ((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
      __tbuilder__.append("\"");

      __tbuilder__.append(" ");

      __tbuilder__.append("class=\"star font-icon icon-star-2 ");
      // The class "active" is added only when blurStar is false, that is, when a notification rule
      // matched.
      if ((!(blurStar))) {
        __tbuilder__.append("active");
      }
      __tbuilder__.append(" fsi__wtacher-star\"");

      __tbuilder__.append(">");

      __tbuilder__.append("</");
      __tbuilder__.append("div");
      __tbuilder__.append(">");
      __tbuilder__.appendNewLine();
    }
    // A readable profile gets a link to the profile URL; otherwise the name is written as plain
    // escaped text with no "user" widget.
    UserProfileService ups = (UserProfileService)ServiceLocator.getBean("userProfileService");
    Boolean profileAccessible = ups.isProfileAccessible(Operation.READ, ((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("watcher")));
    if ((profileAccessible)) {
      __tbuilder__.appendIndent();
      __tbuilder__.append("<");
      __tbuilder__.append("a");
      __tbuilder__.append(" cn=\"");
      __tbuilder__.append(__tbuilder__.getCurrentTemplateComponent().getRefPath("user"));
      __tbuilder__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__tbuilder__);

      __tbuilder__.append(" id=\"");

      __tbuilder__.append(HtmlStringUtil.html(__tbuilder__.checkId("id", new Object[]{__tbuilder__.getCurrentTemplateComponent().getFullLabeledInputName("user")})));
      __tbuilder__.append("\"");

      __tbuilder__.append(" ");

      __tbuilder__.append("href=\"");

      __tbuilder__.append(HtmlStringUtil.html(((UserProfileService)ServiceLocator.getBean("userProfileService")).getProfileUrl(((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("watcher")))));
      __tbuilder__.append("\">");
      // The link text shows at most maxNameLenght characters followed by an ellipsis; see
      // getNamePresentation.
      __tbuilder__.append(HtmlStringUtil.html(((Watcher_HtmlTemplateComponent)__tbuilder__.getCurrentTemplateComponent()).getNamePresentation()));
      __tbuilder__.append("</");
      __tbuilder__.append("a");
      __tbuilder__.append(">");
      __tbuilder__.appendNewLine();
    } else {
      __tbuilder__.append(HtmlStringUtil.html(((Watcher_HtmlTemplateComponent)__tbuilder__.getCurrentTemplateComponent()).getNamePresentation()));
    }
    // The popup panel is rendered for every watcher and wraps the details child inside a
    // jt-panel-content div.
    __tbuilder__.appendIndent();
    __tbuilder__.append("<");
    __tbuilder__.append("div");
    __tbuilder__.append(" cn=\"");
    __tbuilder__.append(__tbuilder__.getCurrentTemplateComponent().getRefPath("watchersListPopup"));
    __tbuilder__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__tbuilder__);

    __tbuilder__.append(" id=\"");

    __tbuilder__.append(HtmlStringUtil.html(__tbuilder__.checkId("id", new Object[]{__tbuilder__.getCurrentTemplateComponent().getFullLabeledInputName("watchersListPopup")})));
    __tbuilder__.append("\"");

    __tbuilder__.append(" ");

    __tbuilder__.append("class=\"jt-panel popupComponent toolbar-tootip\"");

    __tbuilder__.append(" lyt=\"");
    __tbuilder__.append(2);
    __tbuilder__.append("\">");
    __tbuilder__.appendNewLine();
    __tbuilder__.increaseIndent();
    __tbuilder__.appendIndent();
    __tbuilder__.append("<");
    __tbuilder__.append("div");
    __tbuilder__.append(" class=\"jt-panel-content\">");
    __tbuilder__.appendNewLine();
    __tbuilder__.increaseIndent();
    __tbuilder__.appendIndent();
    // The details child receives the issue, the watcher under the key "user", and
    // showInitiallIssue.
    Map<String, Object> parameters = TemplateComponent.newParamsMap();
    parameters.put("issue", ((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    parameters.put("user", ((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("watcher")));
    parameters.put("showInitiallIssue", ((Boolean)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue")));
    TemplateComponent parentTemplateComponent = __tbuilder__.getCurrentTemplateComponent(), component = null;
    if (parentTemplateComponent != null) {
      String refName = "wd";
      // Reuses the child kept from the previous render under "wd" and only refreshes its
      // parameters, so that child instance survives re-renders; otherwise a new one is created.
      component = __tbuilder__.getOldChildTemplateComponent(refName);
      if (component == null) {
        component = new WatcherDetails_HtmlTemplateComponent(parentTemplateComponent, refName, parameters);
      } else {
        component.setTemplateParameters(parameters);
      }
    } else {
      // With no current component, the child is built on its own with no controller, parent or ref
      // name.
      component = new WatcherDetails_HtmlTemplateComponent(null, null, null, parameters);
    }
    component.setRefName("wd");
    TemplateComponent parentTemplateComponent1 = __tbuilder__.getCurrentTemplateComponent();
    if (parentTemplateComponent1 != null) {
      // Registers the child with this component so showPopup can later look it up by "wd".
      parentTemplateComponent1.addChildTemplateComponent(component.getTemplateName(), component);
    }
    new AbstractWrapper(component) {
      public boolean shouldRenderUnWrapped(TBuilderContext tbuilder) {
        return false;
      }
    };
    // Renders the child in place inside the panel content.
    TemplateComponent.buildTemplateComponent(component, __tbuilder__);
    __tbuilder__.appendNewLine();
    // Each decreaseIndent pairs with an earlier increaseIndent; the three closing divs end, in
    // turn, the panel content, the popup and the outer entry.
    __tbuilder__.decreaseIndent();
    __tbuilder__.appendIndent();
    __tbuilder__.append("</");
    __tbuilder__.append("div");
    __tbuilder__.append(">");
    __tbuilder__.appendNewLine();
    __tbuilder__.decreaseIndent();
    __tbuilder__.appendIndent();
    __tbuilder__.append("</");
    __tbuilder__.append("div");
    __tbuilder__.append(">");
    __tbuilder__.appendNewLine();
    __tbuilder__.decreaseIndent();
    __tbuilder__.appendIndent();
    __tbuilder__.append("</");
    __tbuilder__.append("div");
    __tbuilder__.append(">");
    __tbuilder__.appendNewLine();
    __tbuilder__.appendIndent();
    __tbuilder__.append("");
    __tbuilder__.appendNewLine();
  }

  /**
   * Builds the same "wd" child as renderTemplate without writing markup, reusing the previous
   * child when one is present. The parameters mirror those in renderTemplate, so both paths give
   * the child the same inputs.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext __tbuilder__) {
    Map<String, Object> parameters = TemplateComponent.newParamsMap();
    parameters.put("issue", ((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    parameters.put("user", ((Entity)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("watcher")));
    parameters.put("showInitiallIssue", ((Boolean)__tbuilder__.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue")));
    TemplateComponent parentTemplateComponent = __tbuilder__.getCurrentTemplateComponent(), component = null;
    if (parentTemplateComponent != null) {
      String refName = "wd";
      component = __tbuilder__.getOldChildTemplateComponent(refName);
      if (component != null) {
        component.setTemplateParameters(parameters);
      } else {
        component = new WatcherDetails_HtmlTemplateComponent(parentTemplateComponent, refName, parameters);
      }
      parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
    } else {
      // With no parent, the child is created from the parameters only and is not registered
      // anywhere.
      component = new WatcherDetails_HtmlTemplateComponent(parameters);
    }
    TemplateComponent.buildComponentTree(component, __tbuilder__);

  }

  /**
   * Sends two responses in order. First it sends the freshly loaded markup of the "wd" child, so
   * the popup shows current details. Then it sends JavaScript that shows the popup anchored at the
   * "user" widget, but only if the popup is not already visible, so repeated mouseover events do
   * not show it again.
   */
  public void showPopup() {
    Widget.addCommandResponseSafe((WatcherDetails_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("wd"), HtmlTemplate.load((WatcherDetails_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("wd")));
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __tbuilder__) {
        __tbuilder__.appendIndent();
        __tbuilder__.appendIndent();
        __tbuilder__.append("if (!(cr.findGlobal(\"");
        __tbuilder__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__tbuilder__.getCurrentTemplateComponent(), "watchersListPopup"))));
        __tbuilder__.append("\", []).visible)) {");
        __tbuilder__.appendNewLine();
        __tbuilder__.increaseIndent();
        __tbuilder__.appendIndent();
        __tbuilder__.append("cr.findGlobal(\"");
        __tbuilder__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__tbuilder__.getCurrentTemplateComponent(), "watchersListPopup"))));
        __tbuilder__.append("\", []).show(true, cr.findGlobal(\"");
        __tbuilder__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__tbuilder__.getCurrentTemplateComponent(), "user"))));
        __tbuilder__.append("\", []));");
        __tbuilder__.appendNewLine();
        __tbuilder__.decreaseIndent();
        __tbuilder__.appendIndent();
        __tbuilder__.append("}");
        __tbuilder__.appendNewLine();
        __tbuilder__.appendNewLine();
        __tbuilder__.appendNewLine();
      }
    }, false, (TemplateComponent)Watcher_HtmlTemplateComponent.this)));
  }

  /**
   * Emits a single hide call for the popup widget, with no visibility check.
   */
  public void hidePopup() {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __tbuilder__) {
        __tbuilder__.appendIndent();
        __tbuilder__.appendIndent();
        __tbuilder__.append("cr.findGlobal(\"");
        __tbuilder__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__tbuilder__.getCurrentTemplateComponent(), "watchersListPopup"))));
        __tbuilder__.append("\", []).hide();");
        __tbuilder__.appendNewLine();
        __tbuilder__.appendNewLine();
      }
    }, false, (TemplateComponent)Watcher_HtmlTemplateComponent.this)));
  }

  /**
   * Returns true when either channel can reach the watcher. Email needs SMTP enabled in the
   * notifications config, email notifications turned on in the watcher's profile, and an email
   * address set. Jabber needs the Jabber switch, the profile's Jabber flag and an account name.
   * Email is tested first and Jabber only if email fails. For example, SMTP off, Jabber on,
   * profile Jabber on and an account name set gives true.
   */
  public boolean watcherNotificationsEnabled() {
    boolean notificationsEnabled = true;
    Entity config = (Entity)ServiceLocator.getBean("notificationsConfig");
    Boolean smtpEnabled = PrimitiveAssociationSemantics.<Boolean>get(config, "enableSmtp", Boolean.class, ((Boolean)null));
    if ((smtpEnabled) && (((UserProfileService)ServiceLocator.getBean("userProfileService")).getNotificationsProfile((Entity)getTemplateParameters().get("watcher")).isEmailNotificationsEnabled()) && (PrimitiveAssociationSemantics.<String>get(((Entity)getTemplateParameters().get("watcher")), "email", String.class, ((String)null)) != null)) {
      notificationsEnabled = true;
    } else {
      Boolean jabberEnabled = PrimitiveAssociationSemantics.<Boolean>get(config, "enableJabber", Boolean.class, ((Boolean)null));
      if ((jabberEnabled) && (((UserProfileService)ServiceLocator.getBean("userProfileService")).getNotificationsProfile((Entity)getTemplateParameters().get("watcher")).isJabberNotificationsEnabled()) && (PrimitiveAssociationSemantics.<String>get(((Entity)getTemplateParameters().get("watcher")), "jabberAccountName", String.class, ((String)null)) != null)) {
        notificationsEnabled = true;
      } else {
        notificationsEnabled = false;
      }
    }
    return notificationsEnabled;
  }

  /**
   * With the limit 35, a 40-character name becomes its first 35 characters plus "...", 38
   * characters in all; a name of exactly 35 characters is shown whole because nameIsLong uses a
   * strict greater-than.
   */
  private String getNamePresentation() {
    return nameIsLong ? StringUtils.substring(name, 0, maxNameLenght) + "..." : name;
  }

  /**
   * Returns the full name when the displayed name is truncated, and an empty string otherwise.
   */
  private String getNameTitle() {
    return nameIsLong ? name : "";
  }
}
