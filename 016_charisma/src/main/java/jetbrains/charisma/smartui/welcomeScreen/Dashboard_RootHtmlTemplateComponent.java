/*
 * Renders the dashboard root page: it sets the page title, loads the current user's search results
 * for the context folder, and writes the dashboard's start-up script. The flow is
 * initTemplateParameters, then onEnter, then renderTemplate. initTemplateParameters copies request
 * parameters into the template map. onEnter reads folderName from that map and runs the user's
 * search request inside a transaction. doHasAccess admits any user who may read or create issues.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Dashboard_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Result of running searchRequest against the context folder with an empty query string, set in
   * onEnter.
   */
  private FilterData filterData;

  /**
   * The current user's search request, obtained from the user profile service inside onEnter's
   * transaction.
   */
  private UserSearchRequest searchRequest;

  /**
   * Reset to false on every onEnter.
   */
  private boolean showNewIssue;

  /**
   * Set to true on every onEnter, before the folder lookup and search run.
   */
  private boolean allowRegularUiUpdate;

  /**
   * The constructors differ only in whether an action controller or a parent component is
   * supplied. The two that take no name use the template name Dashboard, and those without a map
   * leave parameters to the superclass.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Dashboard", templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent() {
    super(null, null, "Dashboard");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    {
      // The localized welcome title gets the builder context as its only message argument.
      MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Dashboard.Welcome_to_JetBrains_YouTrack", new Object[]{builderContext}));
    }
  }

  protected void onEnter() {
    allowRegularUiUpdate = true;
    // Only folderName is passed to getContextFolder, with null for the other arguments. The
    // resulting folder is captured by the transaction closure below, so this lookup must come
    // first.
    Entity filterFolder = IssueFolderUtil.getContextFolder(null, (String) getTemplateParameters().get("folderName"), null);
    // load the current user's search request and run it against the context folder
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Dashboard_RootHtmlTemplateComponent.this.searchRequest = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        Dashboard_RootHtmlTemplateComponent.this.filterData = Dashboard_RootHtmlTemplateComponent.this.searchRequest.search("", filterFolder);
      }
    });
    // Cleared after the search so each entry starts with the new-issue flag off.
    showNewIssue = false;
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
    {
      // The script lines go into the block named __JAVASCRIPT_CONTENT__ rather than inline markup.
      // startContentBlock and endContentBlock must stay paired.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      {
        builderContext.appendIndent();
        builderContext.append("dashboard = new charisma.smartui.DashboardSupport();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
        // The root URI is escaped as a JavaScript string literal inside the surrounding quotes, so
        // any quote or backslash in it cannot end the literal early.
        builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
        builderContext.append("\");");
        builderContext.appendNewLine();
      }
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();
    // The marker is written into the page output as an HTML comment.
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Only an action-driven render reads request parameters. A component built from a parent or a
    // parameter map falls back to the superclass's parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      {
        // Each raw request value is converted to String through typeConvertManager. onEnter later
        // reads folderName back from this map.
        MapSequence.fromMap(rootMap).put("folderName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("folderName"), String.class.getName()));
      }
      {
        MapSequence.fromMap(rootMap).put("tab", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("tab"), String.class.getName()));
      }
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted when the current user holds READ_ISSUE or CREATE_ISSUE. The CREATE_ISSUE
    // check runs only when READ_ISSUE fails, and every check fetches the current user from the
    // provider again.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }
}
