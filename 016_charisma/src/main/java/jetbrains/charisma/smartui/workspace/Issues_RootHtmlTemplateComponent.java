/*
 * Server-side page component for the issue list. onEnter runs the search for the requested folder
 * and query, builds a PagerInfo whose update closure loads one page plus a look-ahead, and
 * subscribes change listeners that onDestroy removes. renderTemplate writes the markup and client
 * script and creates child components under fixed ref names; doBuildComponentTree recreates the
 * same children with the same names and parameters. Event handlers, and callbacks handed to those
 * children, reach back into the children by ref name to refresh them, redirect or push JavaScript.
 * filterData and pagerInfo are assigned only in onEnter, and rendering and most handlers
 * dereference them.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.errors.IssueAwareReadonlyTransactionException;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftService;
import jetbrains.charisma.persistence.user.DraftsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.service.SingleIssueAnalyzer;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.content.AddFileMenu_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarMiddleSubpart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.IssueList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.IssuesContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.SelectAllIssues_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.TopToolbar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.charisma.smartui.executor.WorkflowExceptionHandler;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterResults_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FiltersSideBar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.Sidebars_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.smartui.parser.search.UserDefaultSort;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.viewSettings.SettingsType;
import jetbrains.charisma.smartui.viewSettings.ViewSettingsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.HiddenQueryListener;
import jetbrains.charisma.smartui.watchFolder.OrderListener;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.features.FeatureFlag;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The framework drives this component through initEventHandlers, initTemplateParameters, onEnter,
 * render or tree-building hooks and onDestroy. Child lookups go through
 * getChildrenTemplateComponents, keyed by the template name each child was registered with. Names
 * such as "c", "sp", "sb" and "ni" are therefore paths into the tree, and they have to stay in
 * step with the names used when the tree is built.
 */
public class Issues_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Replaced on every onEnter. Its update closure reruns the page query, so calling update() after
   * data changes recomputes both the DTO and the total shown in the status line.
   */
  private PagerInfo pagerInfo;
  /**
   * Search state for the current query and folder, replaced on each onEnter. The same object is
   * passed by reference to the search bar, the sidebars, the content child and the command dialog,
   * so a refresh here is seen by all of them.
   */
  private FilterData filterData;
  /**
   * Taken from IssueRequestDataHolder on the first onEnter and then kept. Later onEnter calls
   * reuse the same request and its results-per-page value.
   */
  private UserSearchRequest searchRequest;
  /**
   * Computed in onEnter and handed to the layout by fillLayoutParameters. It is null if the layout
   * asks before onEnter has run.
   */
  private String title;
  /**
   * Set only in onEnter, and only for non-guests whose search request owner has a stored
   * searchRequest entity. When it fires it points filterData at the entity it receives. onDestroy
   * unsubscribes it.
   */
  private HiddenQueryListener queryListener;
  /**
   * Set only when the current folder is explicit. It is kept together with orderListenerFolder
   * because removal in onDestroy needs the same folder the listener was added to.
   */
  private OrderListener orderListener;
  private Entity orderListenerFolder;
  /**
   * Starts false, and only the before-render handler sets it to true. Its value at the moment
   * parameters are built is copied to the ni, sb, c and ewfd children.
   */
  private boolean allowRegularUiUpdate;
  /**
   * Name of the template used for the cd child, read from CommandService in onEnter. Both
   * renderTemplate and doBuildComponentTree create the dialog from this name through
   * TemplateComponent.create.
   */
  private String commandDialogTemplate;

  /**
   * The constructors differ only in which of action controller, parent and parameter map they pass
   * on. The parent-less forms below fix the template name to Issues, the same name the sort
   * handlers redirect to.
   */
  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * When an action controller is supplied, initTemplateParameters builds the typed parameters from
   * the controller's action parameters instead of taking them from a parent.
   */
  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issues", templateParameters);
  }

  public Issues_RootHtmlTemplateComponent() {
    super(null, null, "Issues");
  }

  /**
   * Registers widget click handlers found through the child paths c/tb and sp/sl, plus
   * methodCall_* handlers that client script reaches by event path. Each widget path uses the same
   * ref names that renderTemplate and doBuildComponentTree give the children.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          // Runs before each render. From then on, every child parameter map built from
          // allowRegularUiUpdate carries true.
          allowRegularUiUpdate = true;
        }
      }
    };
    // Redirects to the Print template with the current folderId and q. A folderId equal to
    // IssueFolderImpl.getNullName() is replaced by null, so Print gets no folder parameter in that
    // case.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("printIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Print", "folderId", new QueryParameter[]{new QueryParameter("folderId", (nullSafeEquals((String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("folderId"), IssueFolderImpl.getNullName()) ? null : (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("folderId")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      }
    }));
    // Opens the view-settings dialog on its sort page. The chosen sort comes back through the
    // callback built in showOptions.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("sortByLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Issues_RootHtmlTemplateComponent.this.showOptions(SettingsType.SORT);
      }
    }));
    // Stores relevance sorting as off for the current user. It then redirects to Issues with the
    // same folderId, q, p, f and issueFolder, so the page reloads under the new default without
    // losing its position.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("sortByUpdated").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          ((UserDefaultSort) ServiceLocator.getBean("userDefaultSort")).setSortingByRelevance(Issues_RootHtmlTemplateComponent.this.filterData.getUser(), false);
          Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("folderId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", (Integer) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("p"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("f", (Boolean) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("f"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("issueFolder", (Entity) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("issueFolder"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        }
      }
    }));
    // Same as the sortByUpdated handler, except that relevance sorting is switched on before the
    // redirect.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("sortByRelevance").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          ((UserDefaultSort) ServiceLocator.getBean("userDefaultSort")).setSortingByRelevance(Issues_RootHtmlTemplateComponent.this.filterData.getUser(), true);
          Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("folderId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", (Integer) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("p"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("f", (Boolean) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("f"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("issueFolder", (Entity) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("issueFolder"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        }
      }
    }));
    // Opens the same view-settings dialog, this time on its visibility page.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("viewSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Issues_RootHtmlTemplateComponent.this.showOptions(SettingsType.VISIBILITY);
      }
    }));
    // Replaces an estimated total with an exact one on demand. This runs only when a pager exists,
    // its total is not yet exact, a DTO is loaded and filterData is set; otherwise the click does
    // nothing.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("issuesFound").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (pagerInfo != null && !pagerInfo.isExactTotalSize() && pagerInfo.getIssuesDTO() != null && filterData != null) {
          {
            // Re-initialises the pager with the DTO's full size instead of the look-ahead count.
            // The first row, the page size and the last argument stay as they were.
            pagerInfo.init(pagerInfo.getCurrentFirstRow(), pagerInfo.getIssuesDTO().getSize(), pagerInfo.getPageSize(), 4);
            // Once the total is marked exact, the guard above skips later clicks, so the full
            // count is taken at most once per pager.
            pagerInfo.setExactTotalSize(true);
            // Asks the status line child under sp/sl to format the label for the new count, so the
            // wording matches what that child renders itself.
            final String countString = ((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl")).getIssuesCountString(pagerInfo);
            // Pushes a script that replaces only the HTML of the issuesFound widget with the new
            // label, so nothing is re-rendered. The widget id and the label both go through
            // JsStringUtil.stringLiteral before being placed inside the quoted JavaScript.
            Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("$(cr.findGlobal(\"");
                  builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sp"), "sl"), "issuesFound"))));
                  builderContext.append("\", [])).html(\"");
                  builderContext.append(JsStringUtil.stringLiteral(countString));
                  builderContext.append("\");");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
              }
            }, false, Issues_RootHtmlTemplateComponent.this)));
          }
        }
      }
    }));
    // methodCall_* handlers run when client script calls Webr.Event.callMethod with this
    // component's event path for the name. renderTemplate emits such calls for
    // newIssueClickAndLink, onUpload and refreshStatusLine.
    addEventHandler(new TemplateEventHandler((getEventPath("methodCall_toggleSidebar"))) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.toggleSidebar();
      }
    });
    // The arguments arrive as __param__issue and __param__inward and are converted to Entity and
    // Boolean. The subtask handler in the rendered script sends the focused issue id with inward
    // set to false.
    addEventHandler(new TemplateEventHandler((getEventPath("methodCall_newIssueClickAndLink"))) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.newIssueClickAndLink((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__inward", Boolean.class));
      }
    });
    // Called from the upload callback registered by issues.initDragUpload in the rendered script,
    // with the target issue id and whether it is a draft.
    addEventHandler(new TemplateEventHandler((getEventPath("methodCall_onUpload"))) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.onUpload((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__isDraft", Boolean.class));
      }
    });
    // Called from the sort controller's customOrderCreatedCallBack, which the rendered script
    // installs only if that controller exists on the client.
    addEventHandler(new TemplateEventHandler((getEventPath("methodCall_refreshStatusLine"))) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.refreshStatusLine();
      }
    });
  }

  /**
   * Supplies values for the enclosing layout. The layout's query key carries this component's q
   * parameter, and folderId is the value that onEnter rewrote to the resolved folder's full id.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", title);
    MapSequence.fromMap(templateParameters).put("folderId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"));
    MapSequence.fromMap(templateParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
  }

  /**
   * Grants the page when the current user holds READ_ISSUE or CREATE_ISSUE. The second permission
   * is checked only when the first one is missing.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return (boolean) ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || (boolean) ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * Runs the search for this request and sets up everything later handlers rely on. In order:
   * folder resolution, filterData, title, the single-issue redirect, the pager, the change
   * listeners, a sidebar statistic and the command dialog template name.
   */
  protected void onEnter() {
    // The folder is chosen from the issueFolder entity, the folderId string and the query
    // together, not from folderId alone.
    Entity filterFolder = IssueFolderUtil.getContextFolder((Entity) getTemplateParameters().get("issueFolder"), (String) getTemplateParameters().get("folderId"), (String) getTemplateParameters().get("q"));
    // Writes the resolved folder's full id back into the parameters. Redirects, the layout and the
    // children built later from folderId then see this canonical value rather than what the URL
    // held.
    getTemplateParameters().put("folderId", SpecialFolders.getFqFolderId(filterFolder));
    Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // Lazy initialisation: the first onEnter stores the request from IssueRequestDataHolder in the
    // field, and later calls take the cached one.
    final UserSearchRequest sr = (searchRequest != null ? searchRequest : (searchRequest = IssueRequestDataHolder.get().getSearchRequest()));
    // The search is limited by the results-per-page value of the search request. Its result
    // replaces filterData for the whole component.
    final FilterData fd = (filterData = UserSearchRequest.search((String) getTemplateParameters().get("q"), filterFolder, currentUser, sr.getResultsPerPage()));
    this.title = SpecialFolders.getPageTitle(fd.getFolder(), (String) getTemplateParameters().get("q"), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    // Asks whether the query names exactly one issue. If it does, and the result list holds that
    // issue and nothing else, the user is sent straight to that issue's page.
    Entity requestedIssue = ((SingleIssueAnalyzer) ServiceLocator.getBean("singleIssueAnalyzer")).getSingleRequestedIssue(fd.getContext(), (String) getTemplateParameters().get("q"));
    if (!EntityOperations.equals(requestedIssue, null)) {
      // The result is read with at most one next() and two hasNext() calls: one to fetch the first
      // issue and one to prove there is no second.
      Iterator<Entity> itr = Sequence.fromIterable(filterData.getIssues(true, false)).iterator();
      if (itr.hasNext()) {
        Entity returnedIssue = itr.next();
        // Example: the query names issue X. Results holding only X give a redirect. Results that
        // are empty, hold X and another issue, or hold only a different issue leave the user on
        // the list.
        if (nullSafeEquals(requestedIssue, returnedIssue) && !itr.hasNext()) {
          // The redirect is only queued as a command response; onEnter carries on and still builds
          // the pager and the listeners below.
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(requestedIssue, "Issue")).getId(requestedIssue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        }
      }
    }
    // Parameter p is the offset of the first row. When it is missing the page starts at row 0.
    final int firstRow = ((Integer) getTemplateParameters().get("p") != null ? (Integer) getTemplateParameters().get("p") : 0);
    // A new pager is made on each onEnter. The closure below captures sr, fd and firstRow, so
    // every later update() reuses the offset of this request.
    pagerInfo = new PagerInfo();
    pagerInfo.setUpdate(new _FunctionTypes._return_P1_E0<IssuesDTO, PagerInfo>() {
      public IssuesDTO invoke(PagerInfo it) {
        // Read at each update, so a changed results-per-page setting on the request is picked up
        // without rebuilding the closure.
        int resultsPerPage = sr.getResultsPerPage();
        // load a bit beyond the current page to tell whether the total is exact
        int atLeast = firstRow + Math.min(resultsPerPage * 2, ((Integer) Sequence.fromIterable(PagerInfo.PAGE_SIZES).last()) * 3 / 2);
        // Worked example: firstRow 100, resultsPerPage 50, and 100 as the last entry of PAGE_SIZES
        // give atLeast = 100 + min(100, 150) = 200. That value is passed to IssuesDTO together
        // with the hierarchy mode flag.
        IssuesDTO dto = new IssuesDTO(fd, firstRow, resultsPerPage, atLeast, IssueRequestDataHolder.get().isHierarchyMode());
        int size = dto.size;
        // Fewer rows than atLeast means the result ended inside the look-ahead, so the loaded size
        // is the real total. Example: atLeast 200 and size 130 give an exact total of 130.
        boolean exact = size < atLeast;
        // Otherwise the look-ahead was filled, and a larger rough count replaces the size and is
        // treated as exact. Example: size 200 and roughCount 950 give 950, exact. roughCount 180
        // keeps 200 and marks it inexact, which the issuesFound click later resolves.
        if (!exact && size < dto.roughCount) {
          exact = true;
          size = dto.roughCount;
        }
        // The total, page size and exactness are reset from these numbers on every update, not
        // only the first. Callers that change data call update() to get a fresh count.
        it.init(firstRow, size, resultsPerPage, 4);
        it.setExactTotalSize(exact);
        return dto;
      }
    });
    // Runs the closure once now, so the pager holds a DTO and a total before anything is rendered.
    pagerInfo.update();
    // Guests get no query listener. For other users it is attached only when the owner of the
    // search request has a stored searchRequest entity.
    if (!((UserService) ServiceLocator.getBean("userService")).isGuest(currentUser)) {
      Entity databaseSearchRequest = AssociationSemantics.getToOne(sr.getOwner(), "searchRequest");
      if (!EntityOperations.equals(databaseSearchRequest, null)) {
        // The listener receives the current input query. When triggered it points fd, which is
        // filterData itself, at the entity it is given. It is registered with the events
        // multiplexer and removed through unsubscribe in onDestroy.
        this.queryListener = new HiddenQueryListener(databaseSearchRequest, fd.getFilter().getInputQuery(), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity sq) {
            fd.setFolder(sq);
          }
        });
        EventsMultiplexerLegacy.getInstance().addListener(databaseSearchRequest, this.queryListener);
      }
    }
    // Order changes are tracked only for an explicit folder. The folder is stored beside the
    // listener because removal needs both of them.
    if (!EntityOperations.equals(fd.getFolder(), null) && (boolean) ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(fd.getFolder(), "IssueFolder")).isExplicit(fd.getFolder())) {
      this.orderListener = createOrderListener();
      this.orderListenerFolder = fd.getFolder();
      EventsMultiplexerLegacy.getInstance().addListener(this.orderListenerFolder, this.orderListener);
    }
    // Counts one sidebar display for the current user each time the page is entered while the
    // sidebar is shown.
    if (!IssueRequestDataHolder.get().isSidebarHidden()) {
      ((StatisticsService) ServiceLocator.getBean("statService")).incForUser((StatisticsFeatureDescription) ServiceLocator.getBean("sidebarShow"));
    }
    // Read once here, so rendering and tree building create the cd child from the same template
    // name.
    this.commandDialogTemplate = ((CommandService) ServiceLocator.getBean("commandService")).getCommandDialogTemplate();
  }

  /**
   * Drops both subscriptions made in onEnter. The finally block lets the base class teardown run
   * even if unsubscribing throws.
   */
  @Override
  protected void onDestroy() {
    try {
      HiddenQueryListener listener = queryListener;
      // Each listener field stays null when onEnter skipped it (a guest, no stored request, or a
      // folder that is not explicit), hence the null checks.
      if (listener != null) {
        listener.unsubscribe();
      }
      if (orderListener != null) {
        EventsMultiplexerLegacy.removeListenerSafe(orderListenerFolder, orderListener);
      }
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Passes a failed event to WorkflowExceptionHandler with a callback that refreshes the affected
   * issue. A read-only transaction failure that carries an issue also refreshes that issue here,
   * through the same refreshCurrentIssue path.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    WorkflowExceptionHandler.handle(exception, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Issues_RootHtmlTemplateComponent.this.refreshCurrentIssue(issue);
      }
    });
    if (exception instanceof IssueAwareReadonlyTransactionException) {
      refreshCurrentIssue(((IssueAwareReadonlyTransactionException) exception).getIssue());
    }
  }

  /**
   * Writes the page: the client objects, then the children in a fixed order, the main panel, the
   * footer and the client wiring script. Each child block reuses the child kept from the previous
   * render under its ref name and only replaces its parameters, otherwise constructs a new one.
   * Without a current component it builds a detached child.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script blocks are collected under __JAVASCRIPT_CONTENT__. The issues object created here is
    // used by every later script block that calls issues.*, so it has to be defined first.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("issues = new charisma.smartui.IssuesSupport();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
    // The root URI is placed inside the JavaScript string through JsStringUtil.stringLiteral, so
    // quotes in it cannot break the literal.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
    {
      // This child takes an empty parameter map and is registered under its own template name.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "InitCommonControllerCommandFields";
        // Reusing the previous child keeps its state across re-renders; only its parameter map is
        // replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("InitCommonControllerCommandFields");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name is what later
        // getChildrenTemplateComponents lookups by that name find.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The header gets the folder and the pager plus two callbacks from this component: one
      // toggles the new-issue panel for a link prototype and issue, the other opens an existing
      // draft by id.
      childTemplateParameters.put("folder", filterData.getFolder());
      childTemplateParameters.put("pagerInfo", pagerInfo);
      childTemplateParameters.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
      childTemplateParameters.put("onExistingDraftClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).existingDraftClick());
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new HeaderNew_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("h");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The template name comes from AttachTemplates at render time, so the child is made with
      // TemplateComponent.create and its script dependencies are added by name. Its default
      // callback routes to onAttachmentAdd.
      childTemplateParameters.put("defaultCallback", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachmentAdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((AttachTemplates) ServiceLocator.getBean("attachTemplates")).getActionsTemplate();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = "attachActions";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Adds the script dependencies of the template chosen at run time, looked up by its name.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("attachActions");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // New-issue panel. projectKey receives the folderId string, and onFinish and draftUpdated
      // send completion and draft changes back to this component.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"));
      childTemplateParameters.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("draftUpdated", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new NewIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ni");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Attaches a wrapper to ni whose shouldRenderUnWrapped answers false for every render. The
      // sidebar wrapper further down instead depends on the sidebar setting.
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext renderTimeBuilderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    // Main panel. Its id comes from the labeled input name bigPanel, which is how scripts reach it
    // through its widget id. The noSidebar class is added only when the request holder reports the
    // sidebar as hidden.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bigPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bigPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"default-layout container container_width container_padding ");
    if (IssueRequestDataHolder.get().isSidebarHidden()) {
      builderContext.append("noSidebar");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The search bar gets filterData, pagerInfo and a provider that decides when called which
      // edit-folder dialog to use, so sidebar toggles after rendering are respected.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("pagerInfo", pagerInfo);
      childTemplateParameters.put("editFolderDialog", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
      childTemplateParameters.put("css", "search-panel_list");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SearchBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sp");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"content content__issue-list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The sidebars also receive onSaveOrDelete, so folder saves and deletions made there trigger
      // the header and list refreshes in this component.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("pagerInfo", pagerInfo);
      childTemplateParameters.put("onWatchFolderSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Sidebars_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Sidebars_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The sidebars render unwrapped only while the sidebar is shown. The check reads the request
      // holder at render time, not at construction.
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext renderTimeBuilderContext) {
          return !IssueRequestDataHolder.get().isSidebarHidden();
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"center issues-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Flushes what has been written so far before the content child is built.
    builderContext.flush();
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("pagerInfo", pagerInfo);
      childTemplateParameters.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
      // Reads the children map entry named attachActions as it stands when this block runs, which
      // is after the attach-actions block above.
      childTemplateParameters.put("attachActions", (TemplateComponent) TemplateComponent.getChildrenTemplateComponents((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("c");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"default-layout container container_width container_padding\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Exactly one modifier is emitted. footer-placeholder_left is used when properties are not
    // shown on the left, and footer-placeholder_right when they are. The profile is fetched once
    // for each check.
    builderContext.append("<div class=\"footer-placeholder ");
    if (!((Boolean) ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft())) {
      builderContext.append("footer-placeholder_left");
    }
    builderContext.append(" ");
    if ((Boolean) ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft()) {
      builderContext.append("footer-placeholder_right");
    }
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Users without CREATE_WATCH_FOLDER get a click handler on .reports-menu-create that shows a
    // permission error message instead of the menu action.
    if (!(boolean) ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("$(\".reports-menu-create\").click(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The message key is written into the script as a ${l10n(...)} placeholder. The permission's
      // lowercased humanized name is its argument, quoted through JsStringUtil.
      builderContext.append("Webr.ErrorMessage.addMessage(l10n('");
      builderContext.append("${");
      builderContext.append("l10n");
      builderContext.append("(");
      builderContext.append("\"");
      builderContext.append("StatusLine.You_don_t_have_permission_to_{0}");
      builderContext.append("\"");
      builderContext.append(")");
      builderContext.append("}");
      builderContext.append("', \"");
      builderContext.append(JsStringUtil.stringLiteral(Permission.CREATE_WATCH_FOLDER.getLowercasedHumanizedName()));
      builderContext.append("\"));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Client wiring: each callback below calls back into this component through the event path of
    // a methodCall_* handler registered in initEventHandlers.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The subtask shortcut sends the focused issue with inward false. newIssueClickAndLink then
    // opens a draft and links it with the focused issue passed first and the draft second.
    builderContext.append("issues.setNewSubtaskHandler(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueClickAndLink")));
    builderContext.append("\", {__param__issue: issues.getFocusedIssueId(), __param__inward: false});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The upload callback is bound to the current window id, which is passed as the second
    // argument to initDragUpload.
    builderContext.append("issues.initDragUpload(function (issueId, isDraft) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
    builderContext.append("\", {__param__issue: issueId, __param__isDraft: isDraft});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, \"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The toggler is given three elements: sbToggler under c/il, bigPanel on this component, and
    // filters_div under sb.
    builderContext.append("issues.createSidebarToggler(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "c"), "il"), "sbToggler"))));
    builderContext.append("\", []), cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bigPanel"))));
    builderContext.append("\", []), cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sb"), "filters_div"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The custom-order callback is installed only if issues.sortController exists on the client.
    // It refreshes the status line through methodCall_refreshStatusLine.
    builderContext.append("var controller = issues.sortController;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (controller) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("controller.customOrderCreatedCallBack = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshStatusLine")));
    builderContext.append("\", {});");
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
    builderContext.append("AnalyticsInitializer.init(\"issues\", ");
    // Analytics is switched on only when statistics collection is allowed and the current user is
    // not a guest; otherwise the script receives false.
    builderContext.append(Boolean.toString(((StatisticsService) ServiceLocator.getBean("statService")).isAllowedToCollectStat() && !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    {
      // View settings dialog with an empty parameter map. Its wrapper answers false for
      // shouldRenderUnWrapped, and showOptions opens it later on demand.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vsd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ViewSettingsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("vsd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext renderTimeBuilderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // Command dialog built from commandDialogTemplate. Its onSubmit is the callback from
      // onCommandSubmit, and it shares filterData with the list.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      childTemplateParameters.put("filterData", filterData);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = commandDialogTemplate;
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = "cd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("cd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // Root-level edit-folder dialog. getDialogProvider returns this instance while the sidebar
      // is hidden, and the one inside sb/s otherwise.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("onSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ewfd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext renderTimeBuilderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Rebuilds the child tree without writing markup. It uses the same children, ref names and
   * parameter values as renderTemplate, each reusing a kept child when one exists. Without a
   * current component the children are built through their parameter-only constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "InitCommonControllerCommandFields";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own children are rebuilt in turn.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    {
      Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
      // Same header parameters as in renderTemplate; filterData has to be set, since its folder is
      // read here.
      childTemplateParameters1.put("folder", filterData.getFolder());
      childTemplateParameters1.put("pagerInfo", pagerInfo);
      childTemplateParameters1.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
      childTemplateParameters1.put("onExistingDraftClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).existingDraftClick());
      childTemplateParameters1.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1 = null;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "h";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new HeaderNew_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
      // The template name again comes from AttachTemplates at this moment, so it matches the one
      // used during rendering only if that service returns the same name.
      childTemplateParameters2.put("defaultCallback", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachmentAdd());
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((AttachTemplates) ServiceLocator.getBean("attachTemplates")).getActionsTemplate();
      TemplateComponent childTemplateComponent2 = null;
      if (currentTemplateComponent2 != null) {
        String childTemplateRefName = "attachActions";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = TemplateComponent.create(childTemplateName, currentTemplateComponent2, childTemplateRefName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = TemplateComponent.create(childTemplateName);
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("attachActions");
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
      childTemplateParameters3.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"));
      childTemplateParameters3.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      // Carries whatever value the before-render handler has left in the flag at this point.
      childTemplateParameters3.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters3.put("draftUpdated", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3 = null;
      if (currentTemplateComponent3 != null) {
        String childTemplateName = "ni";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new NewIssue_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new NewIssue_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
      childTemplateParameters4.put("filterData", filterData);
      childTemplateParameters4.put("pagerInfo", pagerInfo);
      childTemplateParameters4.put("editFolderDialog", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
      childTemplateParameters4.put("css", "search-panel_list");
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4 = null;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "sp";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new SearchBar_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new SearchBar_HtmlTemplateComponent(childTemplateParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
      childTemplateParameters5.put("filterData", filterData);
      childTemplateParameters5.put("pagerInfo", pagerInfo);
      childTemplateParameters5.put("onWatchFolderSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters5.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5 = null;
      if (currentTemplateComponent5 != null) {
        String childTemplateName = "sb";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new Sidebars_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new Sidebars_HtmlTemplateComponent(childTemplateParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
      childTemplateParameters6.put("filterData", filterData);
      childTemplateParameters6.put("pagerInfo", pagerInfo);
      childTemplateParameters6.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
      // Reads the attachActions entry of this component's children as it stands when this line
      // runs.
      childTemplateParameters6.put("attachActions", (TemplateComponent) TemplateComponent.getChildrenTemplateComponents((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
      childTemplateParameters6.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent6 = null;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "c";
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent6 != null) {
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        } else {
          childTemplateComponent6 = new IssuesContent_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters6);
        }
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      } else {
        childTemplateComponent6 = new IssuesContent_HtmlTemplateComponent(childTemplateParameters6);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters7 = TemplateComponent.newParamsMap();
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent7 = null;
      if (currentTemplateComponent7 != null) {
        String childTemplateName = "vsd";
        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent7 != null) {
          childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
        } else {
          childTemplateComponent7 = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters7);
        }
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
      } else {
        childTemplateComponent7 = new ViewSettingsDialog_HtmlTemplateComponent(childTemplateParameters7);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters8 = TemplateComponent.newParamsMap();
      childTemplateParameters8.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      childTemplateParameters8.put("filterData", filterData);
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      // Uses the template name read in onEnter, the same one renderTemplate uses.
      String childTemplateName = commandDialogTemplate;
      TemplateComponent childTemplateComponent8 = null;
      if (currentTemplateComponent8 != null) {
        String childTemplateRefName = "cd";
        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent8 == null) {
          childTemplateComponent8 = TemplateComponent.create(childTemplateName, currentTemplateComponent8, childTemplateRefName, childTemplateParameters8);
        } else {
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
        }
      } else {
        childTemplateComponent8 = TemplateComponent.create(childTemplateName);
        childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
      }
      childTemplateComponent8.setRefName("cd");
      TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters9 = TemplateComponent.newParamsMap();
      childTemplateParameters9.put("onSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters9.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent9 = null;
      if (currentTemplateComponent9 != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent9 != null) {
          childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
        } else {
          childTemplateComponent9 = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName, childTemplateParameters9);
        }
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
      } else {
        childTemplateComponent9 = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters9);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent9, builderContext);
    }
  }

  /**
   * Callback for the command dialog. When the new-issue panel is open, only that panel is
   * refreshed. Otherwise the list reacts to what the commands did to the selected issues.
   */
  public _FunctionTypes._void_P1_E0<? super ICommandList> onCommandSubmit() {
    return new _FunctionTypes._void_P1_E0<ICommandList>() {
      public void invoke(ICommandList commands) {
        if ((boolean) ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
          ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
        } else {
          // Number of issues the commands targeted. It is used for the user messages and for the
          // last-page check below.
          final int updatedIssuesCount = QueryOperations.getSize(commands.getContext().getSelectedIssues());
          if (commands.hasDeleteIssueCommand()) {
            // After a delete, created-issue entries that are null, removed or flagged deleted are
            // dropped from the content child's list, so they are no longer shown.
            ListSequence.fromList(IssuesContent_HtmlTemplateComponent.get$CreatedIssues(((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")))).removeWhere(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return EntityOperations.equals(it, null) || (boolean) EntityOperations.isRemoved(it) || (boolean) PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, null);
              }
            });
            // Reruns the search before the pager is consulted or updated, so the counts below
            // reflect the deletion.
            filterData.refresh();
            // When every issue on the last of several pages was deleted, the user is redirected to
            // the previous page and nothing else is refreshed. Example: 3 pages, current page
            // index 2, 7 issues loaded and 7 updated give a redirect; 6 updated refresh in place.
            // The return also skips the watch-folder and tag refreshes at the end.
            if (pagerInfo.getPagesCount() > 1 && pagerInfo.getCurrentPage() == pagerInfo.getPagesCount() - 1) {
              int currentPageIssuesCount = QueryOperations.getSize(pagerInfo.getIssuesDTO().issuesAtLeast);
              if (currentPageIssuesCount == updatedIssuesCount) {
                Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, SpecialFolders.getUrl(filterData.getFolder(), filterData.getFilter().getInputQuery(), pagerInfo.getPrevPageFirstRow())));
                Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Issues_RootHtmlTemplateComponent.this, getIssuesDeletedMessage(updatedIssuesCount)));
                return;
              }
            }
            // Otherwise the pager is recounted, the issue list is re-initialised and refreshed if
            // there are results, and the content child and the search bar are refreshed.
            pagerInfo.update();
            if ((boolean) ((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).hasResults()) {
              ((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).init();
              Widget.addCommandResponseSafe((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il"), HtmlTemplate.refresh((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")));
            }
            Widget.addCommandResponseSafe((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"), HtmlTemplate.refresh((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")));
            Widget.addCommandResponseSafe((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp"), HtmlTemplate.refresh((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")));
            Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Issues_RootHtmlTemplateComponent.this, getIssuesDeletedMessage(updatedIssuesCount)));
          } else {
            // For commands other than delete, an all-selected state in the sai child makes the
            // whole window reload. In both cases the updated count is reported.
            if ((boolean) isAllSelected((SelectAllIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).get("sai"))) {
              Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Issues_RootHtmlTemplateComponent.this));
            }
            Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Issues_RootHtmlTemplateComponent.this, getIssuesUpdatedMessage(updatedIssuesCount)));
          }
          // Reached after either delete or update handling, unless the last-page redirect returned
          // early. The helpers skip children that do not exist.
          refreshUserWatchFolders((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf"));
          Issues_RootHtmlTemplateComponent.this.refreshToolbarUserTagsCombo();
        }
      }
    };
  }

  /**
   * The count fills the {0} slot of the localized message.
   */
  private String getIssuesUpdatedMessage(int count) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.{0}issues_updated", new Object[]{count});
  }

  private String getIssuesDeletedMessage(int count) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.{0}issues_deleted", new Object[]{count});
  }

  /**
   * Callback for the new-issue panel. It stores the given draft id in the client's PageStateStore
   * under NewIssueSwitcher.NEW_ISSUE_TOKEN.
   */
  public _FunctionTypes._void_P1_E0<? super String> getDraftUpdated() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String draftId) {
        Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(charisma.smartui.NewIssueSwitcher.NEW_ISSUE_TOKEN, \"");
            builderContext.append(JsStringUtil.stringLiteral(draftId));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Issues_RootHtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Builds the listener for custom order changes and remembers the window id of the request that
   * created it. The first callback refreshes the status line only for updates from that window;
   * the second acts only for updates from any other window.
   */
  private OrderListener createOrderListener() {
    final String listenerWindowId = WindowManager.getWindowManager().getRequestWindowId();
    return new OrderListener(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String updaterWindowId) {
        if (nullSafeEquals(listenerWindowId, updaterWindowId)) {
          Widget.addCommandResponseSafe((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl"), HtmlTemplate.refresh((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl")));
        }
      }
    }, new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String updaterWindowId) {
        if (nullSafeNotEquals(listenerWindowId, updaterWindowId)) {
          // For other windows the message is first rendered to HTML, with a localized Refresh link
          // passed as its single template argument. It is then embedded as a JS string literal in
          // the popup call.
          final String html = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issues.Issues_custom_order_has_been_removed_{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssues", new Object[0])));
                  builderContext.append("\" href=\"javascript:void(0)\">");
                  builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[0])));
                  builderContext.append("</a>");
                }
              }});
            }
          }, false);
          Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
              builderContext.append(JsStringUtil.stringLiteral(html));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The handler targets the id refreshIssues, the id checked in the link markup above.
              // Clicking the link reloads the page.
              builderContext.append("$(\"#\" + \"refreshIssues\").click(function () {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("window.location.reload();");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("});");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issues_RootHtmlTemplateComponent.this)));
        }
      }
    });
  }

  /**
   * Flips the stored show-sidebar preference and tells the client. Example: the sidebar is shown
   * (true), so sidebarHidden is false, false is stored, and the script calls
   * issues.toggleSidebar(false).
   */
  public void toggleSidebar() {
    DisplayUserProfile profile = (DisplayUserProfile) ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    final boolean sidebarHidden = !profile.isShowSidebar();
    // When the sidebar is about to appear and the sb/s child has no tsb child yet, the sidebars
    // are loaded first so there is content to display.
    if (sidebarHidden && (WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb")).get("s")).get("tsb") == null) {
      Widget.addCommandResponseSafe((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb"), HtmlTemplate.load((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb")));
    }
    profile.setShowSidebar(sidebarHidden);
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("issues.toggleSidebar(");
        builderContext.append(Boolean.toString(sidebarHidden));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * If the current folder itself was deleted, redirect to Issues with the same input query and no
   * folder. Otherwise refresh the header's watch folder list if it exists and, for an IssueTag,
   * reload the issue list and the toolbar tag combo.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSaveOrDelete() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity folder) {
        if (nullSafeEquals(folder, filterData.getFolder()) && (boolean) EntityOperations.isRemoved(folder)) {
          Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", filterData.getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        } else {
          if ((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf") != null) {
            Widget.addCommandResponseSafe((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf"), HtmlTemplate.refresh((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf")));
          }
          if ((boolean) DnqUtils._instanceOf(folder, "IssueTag")) {
            reloadIssueList((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il"));
            Issues_RootHtmlTemplateComponent.this.refreshToolbarUserTagsCombo();
          }
        }
      }
    };
  }

  /**
   * Resolves when called, so the choice follows the sidebar state at that time: the root ewfd
   * while the sidebar is hidden, otherwise the one inside sb/s.
   */
  private _FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent> getDialogProvider() {
    return new _FunctionTypes._return_P0_E0<EditWatchFolderDialog_HtmlTemplateComponent>() {
      public EditWatchFolderDialog_HtmlTemplateComponent invoke() {
        return IssueRequestDataHolder.get().isSidebarHidden() ? (EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ewfd") : (EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb")).get("s")).get("ewfd");
      }
    };
  }

  /**
   * Only writes the query into the search field. The search itself is submitted by the script that
   * showOptions pushes afterwards.
   */
  private void refreshAfterSort(String query) {
    ((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).setSearchFieldValue(query);
  }

  /**
   * Checking all options of a group rewrites the query, which refreshAfterFilter then shows in the
   * filter results.
   */
  public void checkAll(IField filterGroup, String anchorId) {
    String query = filterData.getCheckedOptions().setAllChecked(filterGroup);
    refreshAfterFilter(query, anchorId);
  }

  /**
   * Sets the given parameters checked or unchecked and passes the rewritten query on.
   */
  public void checkFilterParam(Iterable<FilterParam> filterParams, boolean checked, String anchorId) {
    String query = filterData.getCheckedOptions().setChecked(filterParams, checked);
    refreshAfterFilter(query, anchorId);
  }

  /**
   * Updates the filter results child under sb/fb/fr with the new query, the folderId as project
   * key and a count. It then shows the filter popup, and hides it again when nothing is checked.
   */
  private void refreshAfterFilter(final String query, String anchorId) {
    FilterResults_HtmlTemplateComponent filterResults = (FilterResults_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb")).get("fb")).get("fr");
    FilterResults_HtmlTemplateComponent.set$Query(filterResults, query);
    FilterResults_HtmlTemplateComponent.set$ProjectKey(filterResults, (String) getTemplateParameters().get("folderId"));
    boolean anyChecked = filterData.getCheckedOptions().isAnyChecked();
    if (anyChecked) {
      // Rough size of a secured search run as the filter's user against the current folder. When
      // no option is checked the count is set to -1 instead and no search runs.
      Iterable<Entity> issues = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(query, filterData.getFolder()).me(filterData.getUser()).secure().issues();
      FilterResults_HtmlTemplateComponent.set$Count(filterResults, QueryOperations.roughSize(issues));
    } else {
      FilterResults_HtmlTemplateComponent.set$Count(filterResults, -1);
    }
    // The results child is loaded first and then refreshed with the values set above.
    Widget.addCommandResponseSafe(filterResults, HtmlTemplate.load(filterResults));
    Widget.addCommandResponseSafe(filterResults, HtmlTemplate.refresh(filterResults));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("charisma.smartui.Filter.showFilterPopup();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // With nothing checked, the hide script is queued after the show script from the previous
    // step.
    if (!anyChecked) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.Filter.hideFilterPopup(true);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Default callback handed to the attach-actions child; it forwards the issue to onAttachmentAdd.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachmentAdd() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Issues_RootHtmlTemplateComponent.this.onAttachmentAdd(issue);
      }
    };
  }

  /**
   * Flushes the transient session before any refresh. With the new-issue panel open, the
   * attachment panel of the draft's editor gets outline-last set and is refreshed; that editor is
   * the ni child under the "ei" parameter string of the draft. Otherwise the issue's list item is
   * refreshed when the list and the item both exist.
   */
  public void onAttachmentAdd(Entity issue) {
    DnqUtils.getCurrentTransientSession().flush();
    if ((boolean) ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
      AttachmentPanel_HtmlTemplateComponent.set$OutlineLast((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch"), true);
      Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch")));
    } else {
      IssueList_HtmlTemplateComponent issuesList = (IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il");
      if (issuesList != null) {
        IssueItem_HtmlTemplateComponent issueTemplate = issuesList.getIssueItemTemplate(issue);
        if (issueTemplate != null) {
          issueTemplate.refreshIssue(true, true);
        }
      }
    }
  }

  /**
   * Opens the view settings dialog. When it completes with a sort, a removed custom order is first
   * reset and flushed, then the sort is applied and the resulting query is put in the search
   * field. The searchSubmit click script is pushed on every completion, even when sortProperties
   * is null.
   */
  private void showOptions(SettingsType type) {
    ((ViewSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vsd")).showDlg(type, filterData, new _FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean>() {
      public void invoke(Iterable<FieldSort> sortProperties, Boolean customOrderRemoved) {
        if (sortProperties != null) {
          if (customOrderRemoved) {
            filterData.resetOrder();
            DnqUtils.getCurrentTransientSession().flush();
          }
          final String query = filterData.setSort(sortProperties);
          refreshAfterSort(query);
        }
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sp"), "searchSubmit"))));
            builderContext.append("\", []).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Issues_RootHtmlTemplateComponent.this)));
      }
    });
  }

  /**
   * When created is true, newIssuesCreated hides the panel and hands the issue to the list. When
   * false, the panel is hidden without touching the panel component. In both cases the header
   * records whether an issue was created.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean created) {
        if (created) {
          newIssuesCreated(issue);
        } else {
          setNewIssueVisibility(false, false, null, null, false, null);
        }
        HeaderNew_HtmlTemplateComponent.set$NewIssueCreated(((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")), created);
      }
    };
  }

  /**
   * Opens the new-issue panel for an issue linked to the given one through the subtask link
   * prototype, in the direction given by inward.
   */
  public void newIssueClickAndLink(Entity issue, boolean inward) {
    _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> newIssue = newIssueLinkClick();
    newIssue.invoke(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), issue, inward);
  }

  /**
   * Toggles the panel: its current visibility is inverted, and the prototype, selected issue and
   * direction are forwarded for linking.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> newIssueLinkClick() {
    return new _FunctionTypes._void_P3_E0<Entity, Entity, Boolean>() {
      public void invoke(Entity linkPrototype, Entity selectedIssue, Boolean inward) {
        setNewIssueVisibility(!(boolean) ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible(), true, linkPrototype, selectedIssue, inward, null);
      }
    };
  }

  /**
   * Opens the panel for the given draft id, with no link prototype.
   */
  public _FunctionTypes._void_P1_E0<? super String> existingDraftClick() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String issueId) {
        setNewIssueVisibility(true, true, null, null, false, issueId);
      }
    };
  }

  /**
   * Shows or hides the new-issue panel. Showing a panel that is not accessible does nothing.
   * Showing uses the draft named by draftId, or a new draft for the current folder taken as a
   * project; hiding clears the draft.
   */
  public void setNewIssueVisibility(boolean visible, boolean reflectNewIssuePanel, Entity linkPrototype, Entity selectedIssue, boolean inward, String draftId) {
    if (!visible || (boolean) ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isAccessible()) {
      Entity draft;
      if (visible) {
        Entity fromId = ((DraftService) ServiceLocator.getBean("draftService")).getDraftFromId(draftId);
        if (EntityOperations.equals(fromId, null)) {
          Entity proj = (Entity) DnqUtils.as(filterData.getFolder(), "Project");
          draft = new DraftsProvider(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getNewDraft(proj, true);
        } else {
          draft = fromId;
        }
      } else {
        draft = null;
      }
      // Both change flags are computed before set$Draft replaces the draft, since afterwards the
      // comparison would be against the new value.
      boolean draftChanged = !EntityOperations.equals(NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")), draft);
      boolean visibilityChanged = ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isVisible() != visible;
      NewIssue_HtmlTemplateComponent.set$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"), draft);
      // With the new create-issue screen off, the script hides bigPanel while the panel is shown
      // and the reverse, passes the draft id, and sets command-dialog letter catching. Example:
      // visible true writes var visible = false, so the panel is hidden and letter catching is
      // off.
      if (!(boolean) ((FeatureFlag) ServiceLocator.getBean("newCreateIssueScreenFeatureFlag")).isEnabled()) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var visible = ");
            builderContext.append(Boolean.toString(!visible));
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bigPanel"))));
            builderContext.append("\", [])).setVisible(visible);");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("issues.setNewIssueId(\"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("commandDialog && commandDialog.setCatchLetters(visible);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      // With inward true the draft is passed first and the selected issue second to link;
      // otherwise the order is reversed.
      if (inward) {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(draft, selectedIssue, linkPrototype);
      } else {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(selectedIssue, draft, linkPrototype);
      }
      // With the new screen on, showing redirects to the newIssue action with the draft id and
      // returns, which skips the toolbar, panel and filter-popup updates below.
      if (visible && (boolean) ((FeatureFlag) ServiceLocator.getBean("newCreateIssueScreenFeatureFlag")).isEnabled()) {
        String notNullDraftId = draft.getId().toString();
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getActionUrl("newIssue", new QueryParameter[]{new QueryParameter("draftId", notNullDraftId)})));
        return;
      }
      // The add-file menu is updated only if the c/tb/c toolbar part exists, and it gets the
      // opposite of visible.
      if ((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("tb")).get("c") != null) {
        setAddFileMenuVisible(getAddFileMenu((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("tb")).get("c")).get("ctms")), visible);
      }
      // The panel component is changed only when the caller asked for it and the draft or the
      // visibility actually changed.
      if (reflectNewIssuePanel && (draftChanged || visibilityChanged)) {
        ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).setVisible(visible);
      }
      // The filter popup is hidden while the panel opens. When the panel closes, the popup is
      // shown again if any filter option is checked.
      if (visible) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.Filter.hideFilterPopup();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else if (filterData.getCheckedOptions().isAnyChecked()) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.Filter.showFilterPopup();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    }
  }

  /**
   * Hides the panel through the reflecting path and then lets the content child place the new
   * issue.
   */
  public void newIssuesCreated(final Entity i) {
    setNewIssueVisibility(false, true, null, null, false, null);
    ((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).newIssueCreated(i);
  }

  /**
   * Refreshes the middle toolbar part under c/tb/c/ctms. The helper ignores it when that child is
   * missing.
   */
  public void refreshToolbarUserTagsCombo() {
    refreshToolbarMiddleSubpart((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("tb")).get("c")).get("ctms"));
  }

  /**
   * Refreshes wherever the issue is shown: the new-issue panel if it is open, else the issue's
   * item in the list, else the whole content child with focus.
   */
  private void refreshCurrentIssue(final Entity issue) {
    if ((boolean) ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isVisible()) {
      Widget.addCommandResponseSafe((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"), HtmlTemplate.refresh((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")));
    } else {
      IssueItem_HtmlTemplateComponent t = getIssueItemTemplate((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("il"), issue);
      if (t != null) {
        t.refreshIssue(false, true);
      } else {
        refreshAndFocusIssues((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"));
      }
    }
  }

  /**
   * For a draft, refreshes the attachment panel of the draft's editor. For an issue, refreshes its
   * list item, found under the "i" parameter string of the issue.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> refreshOnUpload() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean draft) {
        if (draft) {
          refreshAttachmentPanel((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch"));
        } else {
          refreshIssueItem((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).get(ParameterUtil.getParameterString("i", new Object[]{issue})));
        }
      }
    };
  }

  /**
   * Builds the refresh callback and runs it at once with the upload's issue and draft flag.
   */
  private void onUpload(Entity issue, boolean isDraft) {
    _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> doOnUpload = refreshOnUpload();
    doOnUpload.invoke(issue, isDraft);
  }

  /**
   * Refreshes only the status line under sp/sl, for example after the client reports a new custom
   * order.
   */
  private void refreshStatusLine() {
    Widget.addCommandResponseSafe((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl"), HtmlTemplate.refresh((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl")));
  }

  /**
   * With an action controller, the parameters come from the request's action parameters. Each
   * string is converted by TypeConvertManager to a String, Integer, Boolean or Entity, and onEnter
   * reads a null p as first row 0.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("folderId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("f", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("f"), Boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("issueFolder", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueFolder"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Null-tolerant helpers follow: each does nothing, or returns false or null, when the child it
   * targets does not exist in the tree.
   */
  private static boolean isAllSelected(SelectAllIssues_HtmlTemplateComponent target) {
    if (null != target) {
      return (boolean) target.isVisibleAndAllSelected();
    }
    return false;
  }

  private static void refreshUserWatchFolders(UserWatchFolders_HtmlTemplateComponent target) {
    if (null != target) {
      Widget.addCommandResponseSafe(target, HtmlTemplate.refresh(target));
    }
  }

  private static void reloadIssueList(IssueList_HtmlTemplateComponent target) {
    if (null != target) {
      target.reload(false);
    }
  }

  /**
   * Shows the menu when the new-issue panel is hidden and hides it when the panel is shown.
   */
  private static void setAddFileMenuVisible(AddFileMenu_HtmlTemplateComponent target, boolean visible) {
    if (null != target) {
      target.setVisible(!visible);
    }
  }

  private static AddFileMenu_HtmlTemplateComponent getAddFileMenu(CommandsToolbarMiddleSubpart_HtmlTemplateComponent target) {
    if (null != target) {
      return (AddFileMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(target).get("afm");
    }
    return null;
  }

  private static void refreshToolbarMiddleSubpart(CommandsToolbarMiddleSubpart_HtmlTemplateComponent target) {
    if (null != target) {
      Widget.addCommandResponseSafe(target, HtmlTemplate.refresh(target));
    }
  }

  private static IssueItem_HtmlTemplateComponent getIssueItemTemplate(IssueList_HtmlTemplateComponent target, Entity issue) {
    if (null != target) {
      return (IssueItem_HtmlTemplateComponent) target.getIssueItemTemplate(issue);
    }
    return null;
  }

  private static void refreshAndFocusIssues(IssuesContent_HtmlTemplateComponent target) {
    if (null != target) {
      target.refreshAndFocus();
    }
  }

  private static void refreshAttachmentPanel(AttachmentPanel_HtmlTemplateComponent target) {
    if (null != target) {
      Widget.addCommandResponseSafe(target, HtmlTemplate.refresh(target));
    }
  }

  private static void refreshIssueItem(IssueItem_HtmlTemplateComponent target) {
    if (null != target) {
      Widget.addCommandResponseSafe(target, HtmlTemplate.refresh(target));
    }
  }

  /**
   * True when both arguments are null, false when only the first one is null, otherwise the result
   * of first.equals(second).
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Exact complement of nullSafeEquals for every pair of arguments.
   */
  private static boolean nullSafeNotEquals(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
