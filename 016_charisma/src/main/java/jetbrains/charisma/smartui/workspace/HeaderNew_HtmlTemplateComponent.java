/*
 * Builds the page header as a server-side template component that writes an HTML div holding an
 * inline script, plus child components for watch folders, a shortcuts dialog and one dropdown item
 * per issue link type. Before each render, the beforeRender handler reads the folder parameter and
 * decides whether to warn administrators about disk space. It also decides whether the link
 * dropdown is offered and loads the features the logged user has not yet seen. onEnter sets
 * default parameters and captures the logged user; renderTemplate turns this state into a menu
 * config that the script hands to a client controller. The script's callbacks post back through
 * event paths registered in initEventHandlers, which route to private methods that either run
 * callbacks supplied in the template parameters or send JavaScript back as command responses.
 * doBuildComponentTree builds the same child components as renderTemplate, in the same order,
 * without writing any markup.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.help.ShortcutsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newIssueRoot.NewIssue_RootHtmlTemplateComponent;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.welcomeScreen.Dashboard_RootHtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class HeaderNew_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Folder entity taken from the "folder" template parameter in beforeRender; it feeds the Issues
   * menu URL and is passed on as the "folder" parameter of the "uwf" child.
   */
  private Entity issueFolder;
  /**
   * Set to false in onEnter and changed only through append$NewIssueCreated or the static setter;
   * while true, canLink skips its check for an empty issue pager.
   */
  private boolean newIssueCreated;
  /**
   * Computed in beforeRender and read in renderTemplate to choose between a plain create button
   * and a create button with a link-type dropdown.
   */
  private boolean showLinkIssueDropdown;
  /**
   * Current user captured in onEnter; the title, profile and permission helpers and the
   * unseen-feature lookup all read this field rather than asking the provider again.
   */
  private Entity loggedUser;
  /**
   * Features not yet seen by loggedUser, loaded in beforeRender; the "What's New" entry is emitted
   * only when this sequence is non-empty.
   */
  private Iterable<Feature> unseenFeatures;

  /**
   * Each constructor forwards to TemplateComponent, passing null for whichever of controller or
   * parent it does not take.
   */
  public HeaderNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The forms without a template name fix it to "HeaderNew".
   */
  public HeaderNew_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HeaderNew", templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent() {
    super(null, null, "HeaderNew");
  }

  /**
   * Installs the beforeRender handler and one handler per "methodCall_" event path; the script
   * written by renderTemplate posts to these same paths through Webr.Event.callMethod, so the
   * event names on both sides must match.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Stored exactly as given, so a missing "folder" parameter leaves issueFolder null for the
        // Issues URL and the "uwf" child.
        HeaderNew_HtmlTemplateComponent.this.issueFolder = (Entity) HeaderNew_HtmlTemplateComponent.this.getTemplateParameters().get("folder");
        final CurrentUserProvider currentUser = (CurrentUserProvider) ServiceLocator.getBean("currentUser");
        UserImpl user = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser.get(), "User"));
        // Disk checks run only for users with ADMIN_READ_APP and only when ConfigurationUtil's
        // hosted check is false; everyone else gets no storage message.
        if (user.hasPermission(Permission.ADMIN_READ_APP, currentUser.get()) && !ConfigurationUtil.isYoutrackHosted()) {
          // less than 1 MB of usable space left
          if (((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getUsableSpace() < 1048576L) {
            // Queues an inline system message on this component through the command response, so
            // it reaches the client with this request's response.
            Widget.addCommandResponseSafe(HeaderNew_HtmlTemplateComponent.this, BaseHtmlTemplate.showInlineSystemMessage(HeaderNew_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.There_is_not_enough_space_on_the_disk_containing_the_database2", new Object[]{})));
          } else {
            // With the free-space floor not yet reached, the backup config estimates how long
            // until the disk fills.
            final Entity databaseBackupConfigEntity = (Entity) ServiceLocator.getBean("databaseBackupConfig");
            DatabaseBackupConfigImpl databaseBackupConfig = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(databaseBackupConfigEntity, "DatabaseBackupConfig"));
            String fTime = databaseBackupConfig.getFormattedTimeToExhaustDisk(databaseBackupConfigEntity);
            // A null estimate means there is nothing to report, so no message is queued; otherwise
            // the formatted time is filled into the localized text as {0}.
            if (fTime != null) {
              Widget.addCommandResponseSafe(HeaderNew_HtmlTemplateComponent.this, BaseHtmlTemplate.showInlineSystemMessage(HeaderNew_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Free_space_on_the_disk_containing_your_database_is_running_low_At_the_current_rate_of_disk_space_usage_the_disk_will_run_out_of_free_space_in_{0}2", new Object[]{fTime})));
            }
          }
        }
        // The dropdown is never shown on the dashboard root page; elsewhere it follows canLink,
        // which depends on newIssueCreated and the "pagerInfo" parameter as they stand at this
        // point.
        HeaderNew_HtmlTemplateComponent.this.showLinkIssueDropdown = !(builderContext.getNonLayoutRootTemplateComponent() instanceof Dashboard_RootHtmlTemplateComponent) && HeaderNew_HtmlTemplateComponent.this.canLink();
        // Uses the loggedUser set in onEnter, so this handler relies on onEnter having run earlier
        // in the same cycle.
        HeaderNew_HtmlTemplateComponent.this.unseenFeatures = ((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(HeaderNew_HtmlTemplateComponent.this.loggedUser);
      }
    };
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_goToLoginScreen")) {
      public void handle() {
        // The location arrives as the __param__location value that the script fills from
        // window.location.
        HeaderNew_HtmlTemplateComponent.this.goToLoginScreen((String)ControllerOperations.getEventParameter("__param__location", String.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_existingDraftClick")) {
      public void handle() {
        // Receives the draft id that commonController.showExistingDraft sends as __param__id.
        HeaderNew_HtmlTemplateComponent.this.existingDraftClick((String)ControllerOperations.getEventParameter("__param__id", String.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_newIssueLinkClick")) {
      public void handle() {
        // Fired by the script's newIssueClick with no parameters, which becomes a plain new-issue
        // request with no link.
        HeaderNew_HtmlTemplateComponent.this.newIssueLinkClick();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_newIssueAsLinkClick")) {
      public void handle() {
        // Parameter names match those in the script's linkIssue call; inward is unboxed into a
        // boolean parameter, so a request whose converted inward value is null throws
        // NullPointerException here.
        HeaderNew_HtmlTemplateComponent.this.newIssueAsLinkClick((Entity)ControllerOperations.getEventParameter("__param__selectedIssue", Entity.class), (Entity)ControllerOperations.getEventParameter("__param__linkPrototype", Entity.class), (Boolean)ControllerOperations.getEventParameter("__param__inward", Boolean.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleExceptionExpand")) {
      public void handle() {
        // Fired through the exception state toggler that the JavaScript content block registers on
        // commonController.
        HeaderNew_HtmlTemplateComponent.this.toggleExceptionExpand();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_canLink")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.canLink();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshWatchFolderCombo")) {
      public void handle() {
        // Fired by the script's refreshUserWatchFolderCombo callback.
        HeaderNew_HtmlTemplateComponent.this.refreshWatchFolderCombo();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showShortcutsDialog")) {
      public void handle() {
        // Fired by the script's showShorcuts callback; it needs the "hlp" child registered during
        // render or tree building.
        HeaderNew_HtmlTemplateComponent.this.showShortcutsDialog();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getIssueToggleTooltip")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.getIssueToggleTooltip();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getCreateIssueToggleTooltip")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.getCreateIssueToggleTooltip();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getLoginTitle")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.getLoginTitle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getLoginLogoutTitle")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.getLoginLogoutTitle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getSignUpTitle")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.getSignUpTitle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getRegisterFormUrl")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.getRegisterFormUrl();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getProfileUrl")) {
      public void handle() {
        HeaderNew_HtmlTemplateComponent.this.getProfileUrl();
      }
    });
  }

  /**
   * Fluent setter returning this; because onEnter assigns false to the same field, a value set
   * here survives only if it is set after onEnter has run.
   */
  public HeaderNew_HtmlTemplateComponent append$NewIssueCreated(boolean newIssueCreated) {
    this.newIssueCreated = newIssueCreated;
    return this;
  }

  /**
   * Fills in defaults before rendering and captures the current user.
   */
  protected void onEnter() {
    // A false default is required because renderTemplate unboxes "adminView" twice; a missing
    // value would throw NullPointerException there.
    if (this.getTemplateParameters().get("adminView") == null) {
      this.getTemplateParameters().put("adminView", false);
    }
    // Same reason as adminView: "hideNewIssue" is unboxed inside Boolean.toString when the
    // create-button condition is written.
    if ((java.lang.Boolean) this.getTemplateParameters().get("hideNewIssue") == null) {
      this.getTemplateParameters().put("hideNewIssue", false);
    }

    // Every entry starts with the flag cleared, so canLink again requires a non-empty pager unless
    // the flag is set afresh.
    this.newIssueCreated = false;
    this.loggedUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  /**
   * Writes the header div. Inside it go an inline script that builds menuLeft and menuRight and
   * passes them to the client controller, then the watch-folder and shortcuts-dialog children,
   * then a JavaScript content block wiring commonController callbacks back to this component.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is this component's full labeled input
    // name for "header".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"));
    // Registers the element id that a later refresh of this component targets.
    setRefreshElementId(id);
    // When the framework renders this component hidden, it writes its own placeholder and nothing
    // below is produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("header"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before being placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"))));
    builderContext.append("\"");
    builderContext.append(" class=\"header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    // Wraps the script in an immediately invoked function, so config, menuLeft, menuRight and
    // userOptions stay local to this header instance.
    builderContext.append("(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var config = {};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var menuLeft = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var menuRight = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("config['menu'] = {};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var canReadOwnProfile = ");
    // Evaluated on the server and written as a bare JavaScript literal, for example "var
    // canReadOwnProfile = false;" for a guest.
    builderContext.append(Boolean.toString(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canReadOwnProfile()));
    builderContext.append(";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("config.serviceId = \"");
    // Server values placed between quotes in the script go through JsStringUtil.stringLiteral
    // first; the same pattern holds for every quoted value below.
    builderContext.append(JsStringUtil.stringLiteral(((RingConfig) ServiceLocator.getBean("ringConfig")).getYouTrackServiceId()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("menuLeft['logo'] = {\"image\": \"");
    // The application metadata bean is fetched twice, once for the persistent class instance and
    // once as the argument to getLogoUrl.
    builderContext.append(JsStringUtil.stringLiteral(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName")));
    builderContext.append("\", \"title\": \"");
    // Title text is the application name, one space, then the localized dashboard label.
    builderContext.append(JsStringUtil.stringLiteral(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Dashboard")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("menuLeft['issues'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
    builderContext.append("\", \"url\": \"");
    // Issues URL built from the fully qualified folder id and the "query" parameter as "q", both
    // converted through the TypeConvertManager bean.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("folderId", SpecialFolders.getFqFolderId(issueFolder), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", ((java.lang.String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    // The condition is fixed on the server: with adminView false this writes "if (true) {", so the
    // browser runs the block; the block's contents are written either way.
    builderContext.append(Boolean.toString(!((java.lang.Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("adminView"))));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (");
    // Writes true only when unseenFeatures has at least one element, which adds the whatsNew entry
    // to the right menu.
    builderContext.append(Boolean.toString(Sequence.fromIterable(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).unseenFeatures).isNotEmpty()));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuRight['whatsNew'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Whats_New")));
    // The className value is joined with spaces by JavaScript in the browser, giving three class
    // names.
    builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__whats-new\" + \" \" + \"yt-header__whats-new_nav\" + \" \" + \"action\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Builds the user menu in its own function: a label from getLoginTitle, then an optional
    // profile item and a login/logout item.
    builderContext.append("var userOptions = (function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var user = {\"items\": []};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("user['label'] = \"");
    // getLoginTitle returns the localized guest label or the visible name cut to 50 characters.
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginTitle()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("user['className'] = \"yt-header__user-toggle\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("user['typeAfter'] = \"caret-down\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The profile item depends on the canReadOwnProfile literal written above, so guests and users
    // without profile permissions get only the login/logout item.
    builderContext.append("if (canReadOwnProfile) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("user['items'].push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Profile")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProfileUrl()));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("user['items'].push({\"label\": \"");
    // The item's url is "#"; its label is the localized log-in text for guests and the log-out
    // text otherwise.
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginLogoutTitle()));
    builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__login-link\"});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return user;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}());");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    // Same adminView value as above, here written directly, so the admin branch and the else
    // branch are chosen in the browser from a fixed literal.
    builderContext.append(Boolean.toString(((Boolean) ((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("adminView"))));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Outside the admin view, config['methods'] holds the callbacks the client controller can
    // invoke, each posting to an event path registered in initEventHandlers.
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("config['methods'] = {newIssueClick: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Each new-issue action first calls commonController.finishIssueEdit before posting the event.
    builderContext.append("commonController.finishIssueEdit();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueLinkClick")));
    // preventDoubleSubmit is set on the new-issue, link and login calls but not on the
    // watch-folder and shortcuts calls.
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, linkIssue: function (linkPrototype, inward) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("commonController.finishIssueEdit();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A zero-delay timeout queues the post as a separate task, so it runs only after the current
    // handler, including finishIssueEdit, has returned.
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueAsLinkClick")));
    // The focused issue id, the link prototype and the direction travel under the same parameter
    // names that the newIssueAsLinkClick handler reads.
    builderContext.append("\", {__param__selectedIssue: commonController.getFocusedIssueId(), __param__linkPrototype: linkPrototype, __param__inward: inward}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 0);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, refreshUserWatchFolderCombo: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshWatchFolderCombo")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, goToLoginScreen: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_goToLoginScreen")));
    // window.location is sent as the location that goToLoginScreen hands to logout.
    builderContext.append("\", {__param__location: window.location}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, showShorcuts: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showShortcutsDialog")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!");
    // The create entry requires three server-computed literals: hideNewIssue false, CREATE_ISSUE
    // permission for loggedUser, and a root page that is not the new-issue page; for example "if
    // (!false && true && true) {" adds it.
    builderContext.append(Boolean.toString(((java.lang.Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideNewIssue"))));
    builderContext.append(" && ");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).loggedUser, "User")).hasPermission(Permission.CREATE_ISSUE, ((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).loggedUser)));
    builderContext.append(" && ");
    builderContext.append(Boolean.toString(!(builderContext.getNonLayoutRootTemplateComponent() instanceof NewIssue_RootHtmlTemplateComponent)));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuLeft['create'] = (function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (");
    // With showLinkIssueDropdown false this writes "if (true) {", returning a plain create button
    // whose url is "#newissue=yes".
    builderContext.append(Boolean.toString(!showLinkIssueDropdown));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
    builderContext.append("\", \"url\": \"#newissue=yes\", \"className\": \"yt-header__create-btn\", \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The dropdown html is a JavaScript string, so the markup below is captured rather than
    // written directly.
    builderContext.append("return {\"toggle\": {\"items\": {\"html\": \"");
    // From saveBuffer to restoreBuffer, all output, including the children's markup, is collected
    // and then escaped as one string literal.
    builderContext.saveBuffer();
    builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssueMenuItem.will_be_linked_to_selected_as", builderContext);
    builderContext.append("</div>");
    // Each link prototype except duplicate gets an outward DropdownLink, and directed ones get an
    // inward one too; for example three prototypes with one directed yield four items.
    for (final Entity linkPrototype : ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getLinkPrototypesExceptDuplicate()) {
      builderContext.appendIndent();

      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("linkPrototype", linkPrototype);
      childTemplateParameters.put("inward", false);
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "DropdownLink";
        // A child with the same name from the previous build is reused with fresh parameters; only
        // when none exists is a new one created.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        // Without a current component the child is built standalone and never attached to a
        // parent.
        childTemplateComponent = new DropdownLink_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("DropdownLink");

      if (currentTemplateComponent != null) {
        // Attaching under the template name is what lets the next build find it again through
        // getOldChildTemplateComponent.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Building the child writes its markup into the captured buffer, which becomes part of the
      // dropdown html.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // The "directed" property is unboxed in the condition, so it must be non-null for every
      // prototype listed.
      if ((java.lang.Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", java.lang.Boolean.class, null)) {
        Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("linkPrototype", linkPrototype);
        // Same prototype as the outward item, but with inward true, so the dropdown offers both
        // directions of a directed link.
        childTemplateParameters1.put("inward", true);
        TemplateComponent childTemplateComponent1;
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "DropdownLink";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        }
        else {
          childTemplateComponent1 = new DropdownLink_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("DropdownLink");

        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
      builderContext.appendNewLine();
    }
    // Ends the capture, escaping the collected markup for a JavaScript string literal and
    // appending it where the html value is open.
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("\"}, \"title\": \"");
    // The toggle tooltip comes from getCreateIssueToggleTooltip, and the main button keeps the
    // same label and url as the plain case.
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCreateIssueToggleTooltip()));
    builderContext.append("\", \"className\": \"yt-header__create-issue-toggler\"}, \"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
    builderContext.append("\", \"url\": \"#newissue=yes\", \"className\": \"yt-header__create-btn\" + \" \" + \"yt-header__create-btn_has-toggler\", \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}());");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Menus are attached only after every conditional entry above has been filled, and the
    // controller is constructed last with the complete config.
    builderContext.append("config['menu']['left'] = menuLeft;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("config['menu']['right'] = menuRight;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.RingController(config);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}());");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</script>");
    builderContext.appendNewLine();

    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    // The watch-folder child receives the same folder entity that beforeRender read from the
    // "folder" parameter.
    childTemplateParameters.put("folder", issueFolder);
    TemplateComponent childTemplateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "uwf";
      // Reused by the name "uwf", which refreshWatchFolderCombo later looks up among this
      // component's children.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserWatchFolders_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    else {
      childTemplateComponent = new UserWatchFolders_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("uwf");

    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The shortcuts dialog takes no parameters; it is registered as "hlp" so showShortcutsDialog
    // can find it and open it on request.
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    TemplateComponent childTemplateComponent1;
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "hlp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    }
    else {
      childTemplateComponent1 = new ShortcutsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("hlp");

    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Text written until endContentBlock goes into the content block named
    // "__JAVASCRIPT_CONTENT__" rather than inline in the div.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The toggler is installed only when commonController is truthy; it posts to
    // toggleExceptionExpand with no parameters.
    builderContext.append("commonController && commonController.setExceptionStateToggler(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleExceptionExpand")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (commonController) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Overrides showExistingDraft on commonController so that opening a draft posts its id to
    // existingDraftClick.
    builderContext.append("commonController.showExistingDraft = function (id) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_existingDraftClick")));
    builderContext.append("\", {__param__id: id});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate without writing markup: outward and inward
   * DropdownLink items per prototype, then "uwf", then "hlp". Names and parameters match
   * renderTemplate so old children are matched up between the two passes.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (final Entity linkPrototype : ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getLinkPrototypesExceptDuplicate()) {
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("linkPrototype", linkPrototype);
      childTemplateParameters.put("inward", false);
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "DropdownLink";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Same reuse rule as in renderTemplate: keep the old child with new parameters, or create
        // one attached to the current component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // Standalone children use the parameters-only constructor here and get no ref name.
        childTemplateComponent = new DropdownLink_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      // As in renderTemplate, the "directed" value is unboxed and must be non-null.
      if ((java.lang.Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", java.lang.Boolean.class, null)) {
        Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("linkPrototype", linkPrototype);
        childTemplateParameters1.put("inward", true);
        TemplateComponent childTemplateComponent1;
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "DropdownLink";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
          else {
            childTemplateComponent1 = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        else {
          childTemplateComponent1 = new DropdownLink_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    // Passes the current issueFolder, the same value renderTemplate passes to the rendered "uwf"
    // child.
    childTemplateParameters.put("folder", issueFolder);
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "uwf";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      else {
        childTemplateComponent = new UserWatchFolders_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    else {
      childTemplateComponent = new UserWatchFolders_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    TemplateComponent childTemplateComponent1;
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "hlp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      else {
        childTemplateComponent1 = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    else {
      childTemplateComponent1 = new ShortcutsDialog_HtmlTemplateComponent(childTemplateParameters1);
    }
    // The shortcuts dialog is built last, matching its position in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Both the log-in and log-out menu actions post here; the session is logged out with the given
   * location handed to the authentication manager.
   */
  private void goToLoginScreen(String location) {
    IAuthenticationManager authenticationManager = (IAuthenticationManager) ServiceLocator.getBean("authenticationManager");
    authenticationManager.logout(location);
  }

  /**
   * Does nothing unless an "onNewIssueClick" callback was supplied. If a selected issue is given
   * but the user may not LINK it, an error naming the issue id is shown and the issue is cleared,
   * so the callback still runs, only without a link target.
   */
  private void newIssueClickInvoke(Entity value, Entity selectedIssue, boolean inward) {
    if (((_FunctionTypes._void_P3_E0) this.getTemplateParameters().get("onNewIssueClick")) != null) {
      if (!EntityOperations.equals(selectedIssue, null) && !((IssueImpl) DnqUtils.getPersistentClassInstance(selectedIssue, "Issue")).isAccessible(Operation.LINK, selectedIssue)) {
        // The error message is built from the selected issue's own id, shown before the issue is
        // cleared.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.Can_t_link_issue", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(selectedIssue, "Issue")).getId(selectedIssue)})));
        selectedIssue = null;
      }
      ((_FunctionTypes._void_P3_E0) this.getTemplateParameters().get("onNewIssueClick")).invoke(value, selectedIssue, inward);
    }
  }

  /**
   * Forwards the draft id to the "onExistingDraftClick" callback when one was supplied; otherwise
   * the click has no effect.
   */
  public void existingDraftClick(String id) {
    if (((_FunctionTypes._void_P1_E0) this.getTemplateParameters().get("onExistingDraftClick")) != null) {
      ((_FunctionTypes._void_P1_E0) this.getTemplateParameters().get("onExistingDraftClick")).invoke(id);
    }
  }

  /**
   * A plain new-issue request: no link prototype, no selected issue, outward direction.
   */
  public void newIssueLinkClick() {
    newIssueClickInvoke(null, null, false);
  }

  /**
   * Reorders the arguments: the link prototype becomes the callback's first value, and the
   * selected issue second.
   */
  private void newIssueAsLinkClick(Entity selectedIssue, final Entity linkPrototype, final boolean inward) {
    newIssueClickInvoke(linkPrototype, selectedIssue, inward);
  }

  /**
   * Flips the user's exceptions-expanded setting, then sends JavaScript that pops up a message
   * describing the new state.
   */
  public void toggleExceptionExpand() {
    final DisplayUserProfile profile = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    profile.setExceptionsExpanded(!profile.isExceptionsExpanded());
    // A holder is used so the anonymous builder below can read the message assigned after its
    // declaration.
    final Wrappers._T<String> msg = new Wrappers._T<String>();
    // The flag is read after the flip, so a user who had traces collapsed now gets the "expanded"
    // message.
    if (profile.isExceptionsExpanded()) {
      msg.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.Exception_stack_traces_are_expanded_by_default");
    }
    else {
      msg.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.Exception_stack_traces_are_collapsed_by_default");
    }
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
        builderContext.append(JsStringUtil.stringLiteral(msg.value));
        // The popup call passes 2000 as the second argument, as written.
        builderContext.append("\", 2000);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Returns a callback that, when invoked, adds a command response telling the client controller
   * to remove the What's New toggle.
   */
  private _FunctionTypes._void_P0_E0 refreshNewFeaturesItem() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("ringController.removeWhatsNewToggle();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, HeaderNew_HtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Needs both CREATE_ISSUE and LINK_ISSUE. With both granted, it is true when newIssueCreated is
   * set, when there is no "pagerInfo", or when the pager holds issues. For example, an empty pager
   * with newIssueCreated false gives false.
   */
  private boolean canLink() {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // The user is fetched from the provider on each call, not from loggedUser.
    return (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_ISSUE, user) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.LINK_ISSUE, user)) && (newIssueCreated || ((PagerInfo) this.getTemplateParameters().get("pagerInfo")) == null || ((PagerInfo) this.getTemplateParameters().get("pagerInfo")).getIssuesDTO().isNotEmpty());
  }

  private void refreshWatchFolderCombo() {
    // Looks up the child registered as "uwf"; if it is absent, the helper below does nothing.
    UserWatchFolders_HtmlTemplateComponent uwf = ((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("uwf"));
    check_9uh0c1_a0a8(uwf);
  }

  private void showShortcutsDialog() {
    ((ShortcutsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("hlp")).showDlg();
  }

  private String getIssueToggleTooltip() {
    // The keystroke presentation for "MyWatchFolder" is filled into the localized tooltip text.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssuesItemAndUserWatchFolders.My_pinned_saved_searches_and_tags_{shortcut}", new Object[]{((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("MyWatchFolder").getPresentation()});
  }

  private String getCreateIssueToggleTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssueMenuItem.Create_new_issue_as_link");
  }

  /**
   * Guests get the localized guest label; other users get their visible name, cut to 50 characters
   * with "..." appended when longer, so a 60-character name becomes 53 characters and a
   * 50-character name is unchanged.
   */
  private String getLoginTitle() {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).isGuest(loggedUser)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Guest");
    }
    String name = ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).getVisibleName(loggedUser);
    return name.length() > 50 ? StringUtils.substring(name, 0, 50) + "..." : name;
  }

  private String getLoginLogoutTitle() {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).isGuest(loggedUser)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogIn");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogOut");
  }

  private String getSignUpTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.SignUp");
  }

  private String getRegisterFormUrl() {
    return "#";
  }

  private String getProfileUrl() {
    // Guests get "#" as the profile URL; others get the profile service URL for the current user
    // from the provider.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).isGuest(loggedUser) ? "#" : ((UserProfileService) ServiceLocator.getBean("userProfileService")).getProfileUrl(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  private String getMenuItems() {
    return "{}";
  }

  private String getAuthModulesTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.Auth_Modules");
  }

  private String getMoreTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.More_settings");
  }

  /**
   * True only for a non-guest who has READ_PROFILE or UPDATE_PROFILE; renderTemplate writes the
   * result into the script to decide whether the profile item appears.
   */
  private boolean canReadOwnProfile() {
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).isGuest(loggedUser)) && (((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).hasPermission(Permission.READ_PROFILE, loggedUser) || ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).hasPermission(Permission.UPDATE_PROFILE, loggedUser));
  }

  /**
   * Null-safe static accessor: a null instance reads as false.
   */
  public static boolean get$NewIssueCreated(HeaderNew_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.newIssueCreated;
    }
    return false;
  }

  /**
   * Returns the stored value, or false for a null instance, so a false result alone does not tell
   * whether anything was set.
   */
  public static boolean set$NewIssueCreated(HeaderNew_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.newIssueCreated = value;
      return value;
    }
    return false;
  }

  /**
   * Queues a refresh of the given watch-folder component as its command response, and only when it
   * is non-null.
   */
  private static void check_9uh0c1_a0a8(UserWatchFolders_HtmlTemplateComponent checkedDotOperand) {
    if (null != checkedDotOperand) {
      Widget.addCommandResponseSafe(checkedDotOperand, HtmlTemplate.refresh(checkedDotOperand));
    }
  }
}
