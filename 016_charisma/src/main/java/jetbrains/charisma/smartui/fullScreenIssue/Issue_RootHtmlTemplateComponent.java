/*
 * Serves the full-screen page for a single issue. On entry it resolves the issue from the
 * "issueId" parameter, recovers any stored search query, folder and result index, and registers an
 * entity listener and an event listener so the open page reacts to changes to that issue.
 * renderTemplate writes the page markup and inline JavaScript and builds the named child
 * components in a fixed order; doBuildComponentTree builds the same children with the same
 * parameters but writes no markup. Callbacks handed to children, and browser calls routed through
 * the "methodCall_" handlers, queue refresh, redirect or JavaScript responses for children found
 * by the ref names used when they were built. onEnter must run before rendering because it fills
 * the fields rendering reads, and onDestroy removes both listeners.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.errors.IssueAwareReadonlyTransactionException;
import jetbrains.charisma.event.EventListener;
import jetbrains.charisma.event.EventNotifier;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftService;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.content.AddFileMenu_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarMiddleSubpart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.executor.WorkflowExceptionHandler;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.workspace.HeaderNew_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.InitCommonControllerCommandFields_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.SearchBar_HtmlTemplateComponent;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.api.features.FeatureFlag;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The fields are filled by onEnter and getIssue and then read during rendering, by the callbacks
 * handed to children, by the event handlers and by both listeners, so all of those paths depend on
 * onEnter having run first.
 */
public class Issue_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Used by onEnter to log a fetched query at info level and by getRefererUrl to log a Referer
   * header that cannot be parsed.
   */
  protected static Log log = LogFactory.getLog(Issue_RootHtmlTemplateComponent.class);

  /**
   * The folder the issue was reached from. onEnter takes it from the fetched query info unless
   * that folder is removed, and otherwise derives it from the "query" parameter. It is passed to
   * the header, search bar and status line, it is the redirect target after a delete or after a
   * command that deletes the issue, and the folder-edit handler sets it to null when the folder is
   * removed.
   */
  private Entity folder;
  /**
   * Set lazily by getIssue from the request data holder. The status line's "resultsPerPage"
   * parameter is read from it during both rendering and tree building.
   */
  private UserSearchRequest searchRequest;
  /**
   * Project of the issue as it was at the last getIssue call. refreshIssueContent compares it with
   * the current project so that the toolbar is refreshed only when the issue has moved to another
   * project.
   */
  private Entity oldIssueProject;
  /**
   * The displayed issue. getIssue reloads it whenever it is null or its id differs from the
   * "issueId" parameter, ignoring case. Every callback, listener and render step reads this field
   * rather than calling getIssue again.
   */
  private Entity myIssue;
  /**
   * Entity listener attached to myIssue in onEnter. onDestroy removes it so that a destroyed page
   * no longer queues responses.
   */
  private IEntityListener listener;
  /**
   * Listener registered with the "eventNotifier" bean in onEnter and unregistered in onDestroy. It
   * reacts only to changes made by other users.
   */
  private EventListener eventListener;
  /**
   * Linked-issues view created in onEnter. It is handed to the issue content as
   * "permittedLinkedIssues", it supplies the link count written into the page, and the entity
   * listener re-initialises it when links change.
   */
  private IssuesView view;
  /**
   * Position of this issue in the stored search results, taken from the fetched query info. It
   * stays null when nothing was stored. It is passed to the status line and issue content, and
   * doReload stores it back.
   */
  private Integer expectedIndex;
  /**
   * Current edit state. setEditMode sets it, the toolbar receives it as "edit", and
   * refreshOnUpload uses it to choose between the edit attachment panel and the view attachment
   * panel.
   */
  private boolean editMode;
  /**
   * Set to true in onEnter and forwarded to most children. In the generated JavaScript it chooses
   * the link-count format: the bare number when true, a parenthesised number when false.
   */
  private boolean allowRegularUiUpdate;
  /**
   * Name of the command dialog template, read from the "commandService" bean in onEnter. It is
   * used as the dynamic template name of the "cd" child, which is why that child is created by
   * name rather than by constructor.
   */
  private String commandDialogTemplate;

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when the page is opened through an action controller. initTemplateParameters then reads
   * issueId, projectKey, query, replyTo and preventRedirect from the action parameters instead of
   * deferring to the superclass.
   */
  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a root component under the template name "Issue". This is the same name for which
   * onEnter and onNewIssueFinish build their redirect URLs.
   */
  public Issue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issue", templateParameters);
  }

  public Issue_RootHtmlTemplateComponent() {
    super(null, null, "Issue");
  }

  /**
   * Registers two kinds of handlers. Widget handlers bind a click or change on a nested child's
   * widget to an action, and most of them also take a Boolean condition. Handlers on "methodCall_"
   * event paths serve the Webr.Event.callMethod calls that renderTemplate, setEditMode's callers
   * and showRefreshMessage emit into the page. Each of those handlers converts its "__param__"
   * values with ControllerOperations.getEventParameter before calling the method.
   */
  protected void initEventHandlers() {
    // Fires on a click of the "addComment" widget found through the children "ic", "it", "c" and
    // "ac". The action refreshes the ByProperties child reached through "is", "vp" and "by";
    // refreshByProperties skips the refresh when that child is absent.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(Issue_RootHtmlTemplateComponent.this, "ic"), "it"), "c"), "ac").getWidget("addComment").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshByProperties((ByProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp")).get("by"));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance(Issue_RootHtmlTemplateComponent.this.myIssue, "Issue")).getProject(Issue_RootHtmlTemplateComponent.this.myIssue), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      }
    }));
    // A click on the toolbar's "editIssueLink" flips editMode and never asks for focus on the
    // description. The condition requires UPDATE access to myIssue.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Issue_RootHtmlTemplateComponent.this, "tb").getWidget("editIssueLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setEditMode(!editMode, false);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.UPDATE, myIssue);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(Issue_RootHtmlTemplateComponent.this, "is"), "vp").getWidget("issueProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.UPDATE, myIssue);
      }
    }));
    // A click on "printIssue" redirects to the "Print" template. The issue is converted to a query
    // parameter through the "typeConvertManager" bean.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(Issue_RootHtmlTemplateComponent.this, "tb").getWidget("printIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Print", "folderId", new QueryParameter[]{new QueryParameter("issue", myIssue, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      }
    }));
    // A click on the watch widget reloads the watchers list child "iwl" of "is".
    // reloadWatchersList does nothing when that child is missing.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(Issue_RootHtmlTemplateComponent.this, "ic"), "icr"), "w").getWidget("watch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        reloadWatchersList((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"));
      }
    }));
    // A click on the poll widget updates the voters title child "vt" of "is", so the count shown
    // next to it follows the vote.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(Issue_RootHtmlTemplateComponent.this, "ic"), "icr"), "v").getWidget("poll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        updateVotersTitle((VotersTitle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vt"));
      }
    }));
    // Served by the handler that renderTemplate installs with fsi.setNewSubtaskHandler. That call
    // sends this issue's string form as __param__issue and false as __param__inward.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueClickAndLink")) {
      public void handle() {
        newIssueClickAndLink((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__inward", Boolean.class));
      }
    });
    // Served by the setEditMode function that renderTemplate passes to fsi.init. Both flags arrive
    // as request parameters converted to Boolean.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setEditMode")) {
      public void handle() {
        setEditMode((Boolean) ControllerOperations.getEventParameter("__param__edit", Boolean.class), (Boolean) ControllerOperations.getEventParameter("__param__focusDescription", Boolean.class));
      }
    });
    // Runs deleteIssue, which checks DELETE access itself before marking the issue.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteIssue")) {
      public void handle() {
        deleteIssue();
      }
    });
    // Served by the clipboard subscription that renderTemplate emits only when attachments may be
    // created. The call carries no parameters.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onAttach")) {
      public void handle() {
        onAttach();
      }
    });
    // Served by the script that showRefreshMessage queues. The script passes back the
    // already-rendered HTML message as __param__message.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_doReload")) {
      public void handle() {
        doReload((String) ControllerOperations.getEventParameter("__param__message", String.class));
      }
    });
    // Served by the drag-upload callback installed through fsi.initDragUpload. The callback passes
    // the issue id and whether the upload went to a draft.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUpload")) {
      public void handle() {
        onUpload((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__isDraft", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getWindowId")) {
      public void handle() {
        Issue_RootHtmlTemplateComponent.this.getWindowId();
      }
    });
  }

  /**
   * Fills the layout parameters from the component under construction. The title is the summary,
   * then " : ", then the issue id; for example summary "Crash on save" and id "ABC-12" give "Crash
   * on save : ABC-12". myIssue must already be set when this runs.
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", (String) PrimitiveAssociationSemantics.get((((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue), "summary", String.class, null) + " : " + ((IssueImpl) DnqUtils.getPersistentClassInstance((((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue), "Issue")).getId((((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)));
    MapSequence.fromMap(templateParameters).put("issue", (((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue));
    MapSequence.fromMap(templateParameters).put("bodyClassName", "fsi-view");
  }

  /**
   * Calls getIssue instead of reading myIssue, so the access check also loads the issue, and an
   * unknown id raises PageNotFoundException before READ access is tested.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance((((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue()), "Issue")).isAccessible(Operation.READ, (((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue()));
  }

  /**
   * Prepares the page state in a fixed order: resolve the issue, recover the stored query,
   * redirect to the canonical id if needed, then register the listeners and choose the folder and
   * the command dialog template.
   */
  protected void onEnter() {
    // Stores false when no value was supplied, so the parameter map always holds a value under
    // "preventRedirect" after entry.
    if (getTemplateParameters().get("preventRedirect") == null) {
      getTemplateParameters().put("preventRedirect", false);
    }
    allowRegularUiUpdate = true;
    // Resolves myIssue, fills searchRequest and oldIssueProject, and throws PageNotFoundException
    // when no issue matches.
    Entity issue = getIssue();
    String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    // Looks up query info stored under this issue's id, for example by doReload before a page
    // reload. A null result means nothing was stored, and expectedIndex, the query and the folder
    // then come from elsewhere.
    QueryFetcher.QueryInfo queryInfo = QueryFetcher.fetch(id);
    if (queryInfo != null) {
      expectedIndex = queryInfo.getIndex();
      // A query supplied with the request takes precedence; the stored query is used only when the
      // parameter is null or "".
      if (isEmptyQuery((String) getTemplateParameters().get("query"))) {
        getTemplateParameters().put("query", queryInfo.getQuery());
        if (log.isInfoEnabled()) {
          log.info("Fetched query: " + queryInfo.getQuery());
        }
      }
    }
    // Any textual difference between the "issueId" parameter and getId, including a difference
    // only in letter case, queues a redirect to the URL built with getId's value; replyTo is
    // carried along. When the parameter was empty, getIssue has already filled it in, so no
    // redirect happens.
    if (!id.equals((String) getTemplateParameters().get("issueId"))) {
      Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", id, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("replyTo", (Entity) getTemplateParameters().get("replyTo"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    }
    ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();

    // The local final copy is captured by the entity listener created below, and the field keeps
    // the same instance for rendering and for the callbacks.
    final IssuesView view = IssuesView.get(issue);
    this.view = view;

    // The listener is attached to myIssue specifically. Its updatedSync compares the old and
    // current entity state to decide which children to refresh.
    listener = createListener(view);
    EventsMultiplexerLegacy.getInstance().addListener(myIssue, listener);

    // Captures the current user and that user's time zone now, so later events are filtered
    // against, and formatted for, the user who opened the page.
    eventListener = createEventListener();
    ((EventNotifier) ServiceLocator.getBean("eventNotifier")).registerEventListenr(eventListener);

    // Example: stored query info whose folder was removed falls back to
    // IssueFolderUtil.getContextFolder with the current "query" parameter, and so does a page with
    // no stored info at all.
    folder = queryInfo != null && !EntityOperations.isRemoved(queryInfo.getFolder()) ? queryInfo.getFolder() : IssueFolderUtil.getContextFolder(null, null, (String) getTemplateParameters().get("query"));
    commandDialogTemplate = ((CommandService) ServiceLocator.getBean("commandService")).getCommandDialogTemplate();
  }

  /**
   * The finally block ensures super.onDestroy runs even when removing either listener throws.
   */
  protected void onDestroy() {
    try {
      EventsMultiplexerLegacy.removeListenerSafe(myIssue, listener);
      ((EventNotifier) ServiceLocator.getBean("eventNotifier")).unregisterEventListener(eventListener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * WorkflowExceptionHandler receives a callback that refreshes the issue content. A read-only
   * transaction exception tied to an issue also triggers refreshIssueContent directly after the
   * handler returns.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    WorkflowExceptionHandler.handle(exception, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        refreshIssueContent();
      }
    });
    if (exception instanceof IssueAwareReadonlyTransactionException) {
      refreshIssueContent();
    }
  }

  /**
   * Builds the children in document order, and that order carries data dependencies. The toolbar
   * "tb" reads getBackToIssueListUrl from the already-built status line "sl". The issue content
   * "ic" receives the already-built "attachActions" child. The search bar's dialog provider looks
   * up "ewfd" only when invoked, because that child is built near the end.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Creates the page-level fsi object first. Every later JavaScript block calls methods on fsi,
    // so this block must stay ahead of them.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("fsi = new charisma.smartui.IssueSupport();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // Marks the point after which the following includes are written. The literal comment is part
    // of the emitted page.
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
    {
      // Each child block follows the same pattern. It reuses the child that builderContext kept
      // under the same ref name and replaces its parameters, or it constructs a new child when
      // none was kept. It then registers the child with the current component and builds it. Reuse
      // is what preserves a child's state across re-renders.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "InitCommonControllerCommandFields";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built detached, with no parent, name or
        // controller.
        childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("InitCommonControllerCommandFields");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The attach-actions template name comes from the "attachTemplates" bean at render time, so
      // the child is created by name through TemplateComponent.create. Its default callback routes
      // every attach to onAttach.
      childTemplateParameters.put("defaultCallback", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onAttachAdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((AttachTemplates) ServiceLocator.getBean("attachTemplates")).getActionsTemplate();
      TemplateComponent childTemplateComponent;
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
      // Because the template name is only known at runtime, its script dependencies are registered
      // explicitly for this render.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("attachActions");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The header receives callbacks that open the new-issue panel: newIssueClick toggles it with
      // no draft, and showExistingDraft opens it with a given draft id.
      childTemplateParameters.put("folder", folder);
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters.put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueClick());
      childTemplateParameters.put("onExistingDraftClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showExistingDraft());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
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
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The new-issue panel "ni" is rendered together with the issue page. Its onFinish either
      // redirects to the created issue or hides the panel again, and its draftUpdated callback
      // records the draft id in the browser page state.
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
      childTemplateParameters.put("onFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("draftUpdated", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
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
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Wraps the new-issue child in an AbstractWrapper whose shouldRenderUnWrapped returns false.
      // The same wrapping is applied to the watch-folder dialog further down.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Opens the "mainPanel" element. setNewIssueVisible later finds it by its widget id and hides
    // it while the new-issue panel is shown.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"fsi-layout container container_width container_padding\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The search bar gets the folder and the current query as "q". filterData is passed as null
      // both here and for the issue content.
      childTemplateParameters.put("filterData", null);
      childTemplateParameters.put("folder", folder);
      childTemplateParameters.put("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      // A provider rather than the dialog itself, because the "ewfd" child does not exist yet at
      // this point and is built at the end of this method.
      childTemplateParameters.put("editFolderDialog", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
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
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "northToolabr" element holds the status line and toolbar. Its widget id is handed to
    // fsi.setCommandsToolbar right after the element is closed.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("northToolabr"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("northToolabr")})));
    builderContext.append("\"");
    builderContext.append(" class=\"fsi-top-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      // searchRequest is dereferenced here, so getIssue must have set it before rendering starts.
      childTemplateParameters.put("resultsPerPage", searchRequest.getResultsPerPage());
      childTemplateParameters.put("fromIssueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      childTemplateParameters.put("folder", folder);
      childTemplateParameters.put("expectedIndex", expectedIndex);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FullScreenStatusLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new FullScreenStatusLine_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sl");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", myIssue);
      // Example: a signed-in user whose profile shows properties on the left gets
      // "fsi-view-toolbar fsi-view-toolbar_props-on-the-left"; a guest always gets
      // "fsi-view-toolbar" alone.
      childTemplateParameters.put("cssClass", "fsi-view-toolbar" + (((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft() && !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest() ? " fsi-view-toolbar_props-on-the-left" : ""));
      // Reads the URL from the "sl" child built in the previous block, so the status line must be
      // built before the toolbar.
      childTemplateParameters.put("backToIssueListUrl", ((FullScreenStatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("sl")).getBackToIssueListUrl());
      childTemplateParameters.put("backToIssueListServer", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backToIssueListServer());
      childTemplateParameters.put("edit", editMode);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Toolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Toolbar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("tb");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Passes the toolbar element's generated widget id to the client-side object created at the
    // top of the page.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("fsi.setCommandsToolbar(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "northToolabr"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // The clipboard subscription is emitted only when the user may attach files to myIssue. When
    // it fires, it calls onAttach on the server.
    if (IssueAttachmentImpl.canCreateAttachment(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("ClipboardUtils.getInstance().subscribe(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onAttach")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"content content_fsi\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The issue side panel "is" receives "fsi" as true and four callbacks: refresh the content
      // on a project change, finish editing, reload the window when properties are flipped, and
      // refresh the watches when a vote changes.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
      childTemplateParameters.put("onProjectChange", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onProjectChange());
      childTemplateParameters.put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      childTemplateParameters.put("fsi", true);
      childTemplateParameters.put("onFlipProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("voteChanged", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "is";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("is");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"center\">");
    {
      // The main content "ic" receives the replyTo entity from the request and the linked-issues
      // view. It also receives the query, expectedIndex and issueId, so navigation inside it can
      // keep the search context.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
      childTemplateParameters.put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      childTemplateParameters.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      childTemplateParameters.put("filterData", null);
      childTemplateParameters.put("permittedLinkedIssues", view);
      childTemplateParameters.put("refreshProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
      // Hands the already-built attach-actions component to the content child, so both use the
      // same component instance.
      childTemplateParameters.put("attachmentActions", (TemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters.put("expectedIndex", expectedIndex);
      childTemplateParameters.put("issueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ic";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ic");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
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
    // The footer placeholder sits in its own container outside the main panel, so hiding the main
    // panel for a new issue leaves it in place.
    builderContext.append("<div class=\"fsi-layout container container_width container_padding\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"footer-placeholder\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // The watch-folder dialog reports saves and deletions through getFolderEditionHandler, which
      // refreshes the search bar when needed.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("onSaveOrDelete", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFolderEditionHandler());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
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
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("onSubmit", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The command dialog template is chosen by the command service in onEnter. Its onSubmit
      // redirects away if the command deleted the issue and refreshes the page parts otherwise.
      String childTemplateName = commandDialogTemplate;
      TemplateComponent childTemplateComponent;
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
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Drag uploads call onUpload with preventDoubleSubmit set, so repeated drops do not send
    // duplicate server calls. The current window id is passed to the client alongside the
    // callback.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("fsi.initDragUpload(function (issueId, isDraft) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
    builderContext.append("\", {__param__issue: issueId, __param__isDraft: isDraft}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, \"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The subtask handler always sends this issue and inward=false. In linkDraftToCurrentIssue
    // that order makes this issue the source and the new draft the target of the subtask link.
    builderContext.append("fsi.setNewSubtaskHandler(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueClickAndLink")));
    builderContext.append("\", {__param__issue: \"");
    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)));
    builderContext.append("\", __param__inward: false});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The description widget is looked up only when the stored description is non-empty; otherwise
    // the script gets null. For example, an empty description blob produces "var issueDescription
    // = false ?... :null".
    builderContext.append("var issueDescription = ");
    builderContext.append(Boolean.toString(isNotEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString(myIssue, "description"))));
    builderContext.append(" ?cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ic"), "icr"), "d"), "description"))));
    builderContext.append("\", []) :null;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Initialises the client-side object with the issue's string form and its display id, the edit
    // and back buttons, a setEditMode function that calls back to the server, the tabs widget, and
    // a reload URL.
    builderContext.append("fsi.init({issueId: \"");
    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)));
    builderContext.append("\", issueIdPresentation: \"");
    builderContext.append(JsStringUtil.stringLiteral(((IssueImpl) DnqUtils.getPersistentClassInstance((((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue), "Issue")).getId((((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue))));
    builderContext.append("\", editButton: $(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tb"), "editIssueLink"))));
    builderContext.append("\", [])), setEditMode: function (edit, focusDescription) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_setEditMode")));
    builderContext.append("\", {__param__edit: edit, __param__focusDescription: focusDescription}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, goBackButton: $(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tb"), "backToSearch"))));
    builderContext.append("\", [])), internalReloadUrl: \"");
    // The reload URL keeps issueId, projectKey and query, so reloading returns to the same issue
    // with the same search context.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\", issueTabs: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ic"), "it"), "issueTabs"))));
    builderContext.append("\", [])});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("fsi.commentsList.focusHashComment();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Example: with 3 permitted linked issues the counter shows "3" when allowRegularUiUpdate is
    // true and " (3)" when it is false; with 0 it shows an empty text.
    builderContext.append("var issueLinksAmount = ");
    builderContext.append(String.valueOf(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).view.getPermittedIssuesSize()));
    builderContext.append(";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(\"#\" + \"issueLinksCount\").text(issueLinksAmount > 0 ?(");
    builderContext.append(Boolean.toString(allowRegularUiUpdate));
    builderContext.append(" ?issueLinksAmount :' (' + issueLinksAmount + ')') :\"\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.TextCopier.init(\"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("/clipboard/copier.swf", false)));
    builderContext.append("\", true, ");
    builderContext.append(Boolean.toString(allowRegularUiUpdate));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Analytics are enabled only when the statistics service allows collection and the user is not
    // a guest.
    builderContext.append("AnalyticsInitializer.init(\"issue\", ");
    builderContext.append(Boolean.toString((((StatisticsService) ServiceLocator.getBean("statService")).isAllowedToCollectStat() && !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Builds the same children with the same parameters as renderTemplate but writes no markup or
   * script, so the parameter maps here mirror those there and a change to one belongs in both.
   * Here the fixed-class children are always added to the current component when one exists. The
   * two children created by template name, "attachActions" and "cd", only get their ref names set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "InitCommonControllerCommandFields";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The branch order is inverted compared with renderTemplate, but the outcome is the same:
        // a kept child is reused with new parameters, and otherwise a new one is constructed.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // The attach-actions template name is resolved from the bean again here, so both passes
      // resolve it the same way for the same bean state.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("defaultCallback", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onAttachAdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((AttachTemplates) ServiceLocator.getBean("attachTemplates")).getActionsTemplate();
      TemplateComponent childTemplateComponent;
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
      childTemplateComponent.setRefName("attachActions");
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("folder", folder);
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters.put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueClick());
      childTemplateParameters.put("onExistingDraftClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showExistingDraft());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new HeaderNew_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
      childTemplateParameters.put("onFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("draftUpdated", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new NewIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("filterData", null);
      childTemplateParameters.put("folder", folder);
      childTemplateParameters.put("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters.put("editFolderDialog", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SearchBar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters.put("resultsPerPage", searchRequest.getResultsPerPage());
      childTemplateParameters.put("fromIssueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      childTemplateParameters.put("folder", folder);
      childTemplateParameters.put("expectedIndex", expectedIndex);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FullScreenStatusLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FullScreenStatusLine_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", myIssue);
      childTemplateParameters.put("cssClass", "fsi-view-toolbar" + (((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft() && !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest() ? " fsi-view-toolbar_props-on-the-left" : ""));
      // As during rendering, this reads the "sl" child built a few blocks earlier, so the build
      // order matters in this pass as well.
      childTemplateParameters.put("backToIssueListUrl", ((FullScreenStatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("sl")).getBackToIssueListUrl());
      childTemplateParameters.put("backToIssueListServer", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backToIssueListServer());
      childTemplateParameters.put("edit", editMode);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Toolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Toolbar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
      childTemplateParameters.put("onProjectChange", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onProjectChange());
      childTemplateParameters.put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      childTemplateParameters.put("fsi", true);
      childTemplateParameters.put("onFlipProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("voteChanged", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "is";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
      childTemplateParameters.put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      childTemplateParameters.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      childTemplateParameters.put("filterData", null);
      childTemplateParameters.put("permittedLinkedIssues", view);
      childTemplateParameters.put("refreshProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
      childTemplateParameters.put("attachmentActions", (TemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters.put("expectedIndex", expectedIndex);
      childTemplateParameters.put("issueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ic";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("onSaveOrDelete", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFolderEditionHandler());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("onSubmit", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = commandDialogTemplate;
      TemplateComponent childTemplateComponent;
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
      childTemplateComponent.setRefName("cd");
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Uses the subtask link type from the "issueLinkTypeAux" bean, so a new issue started this way
   * is linked as a subtask through linkDraftToCurrentIssue.
   */
  public void newIssueClickAndLink(Entity issue, boolean inward) {
    _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> newIssue = newIssueClick();
    newIssue.invoke(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), issue, inward);
  }

  /**
   * The returned callback toggles the new-issue panel: it shows the panel when hidden and hides it
   * when visible. It passes the given link type and direction and no draft id, so
   * setNewIssueVisible falls back to the panel's own draft.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> newIssueClick() {
    return new _FunctionTypes._void_P3_E0<Entity, Entity, Boolean>() {
      public void invoke(Entity linkType, Entity issue, Boolean inward) {
        setNewIssueVisible(!((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible(), true, linkType, inward, null);
      }
    };
  }

  /**
   * Runs after the command dialog submits. If the commands removed the entity or set its "deleted"
   * flag, the page redirects to the folder's URL with the current query; otherwise the visible
   * issue parts are refreshed.
   */
  public _FunctionTypes._void_P1_E0<? super ICommandList> onCommandSubmit() {
    return new _FunctionTypes._void_P1_E0<ICommandList>() {
      public void invoke(ICommandList commands) {
        if (EntityOperations.isRemoved(myIssue) || (Boolean) PrimitiveAssociationSemantics.get(myIssue, "deleted", Boolean.class, null)) {
          Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, SpecialFolders.getUrl(folder, (String) getTemplateParameters().get("query"))));
        } else {
          refreshIssueContent();
        }
      }
    };
  }

  /**
   * The callback stores the draft id in the browser's page state under the new-issue token. The id
   * is escaped as a JavaScript string literal before it is embedded.
   */
  public _FunctionTypes._void_P1_E0<? super String> getDraftUpdated() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String draftId) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              // Webr.util.PageStateStore keeps the value in the page, so the client can find the
              // current draft again.
              builderContext.append("Webr.util.PageStateStore.getInstance().put(charisma.smartui.NewIssueSwitcher.NEW_ISSUE_TOKEN, \"");
              builderContext.append(JsStringUtil.stringLiteral(draftId));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }, false, Issue_RootHtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Refreshes whatever is currently shown. When the new-issue panel is visible, only that panel is
   * refreshed. Otherwise the side panel and the main content are refreshed, and the toolbar too if
   * the issue's project has changed since getIssue last ran.
   */
  public void refreshIssueContent() {
    if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
      ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
    } else {
      Widget.addCommandResponseSafe((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is"), HtmlTemplate.refresh((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")));
      Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
      // oldIssueProject is set only by getIssue, so a project change made by a command is detected
      // here by comparing it with the issue's current project.
      if (!EntityOperations.equals(AssociationSemantics.getToOne(myIssue, "project"), oldIssueProject)) {
        Widget.addCommandResponseSafe((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("tb"), HtmlTemplate.refresh((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("tb")));
      }
    }
  }

  /**
   * Returns the issue named by the "issueId" parameter and loads it only when needed. Example:
   * myIssue with id "ABC-12" and parameter "abc-12" is kept, because the comparison ignores case.
   * Parameter "ABC-13" reloads through IssueImpl.fromId. A null parameter keeps the current issue
   * and is then filled with its id.
   */
  public Entity getIssue() {
    if (EntityOperations.equals(myIssue, null) || (String) getTemplateParameters().get("issueId") != null && !((String) getTemplateParameters().get("issueId")).equalsIgnoreCase(((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getId(myIssue))) {
      myIssue = IssueImpl.fromId((String) getTemplateParameters().get("issueId"));
    }
    // Reaching this point with no issue means the id matched nothing. The localized message
    // includes the requested id.
    if (EntityOperations.equals(myIssue, null)) {
      throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue_RootTemplateController.Issue_{0}_was_not_found_or_has_been_removed", new Object[]{(String) getTemplateParameters().get("issueId")}));
    }
    // Fetched once and kept for the component's lifetime, so later calls do not replace it.
    if (searchRequest == null) {
      searchRequest = IssueRequestDataHolder.get().getSearchRequest();
    }
    // Snapshot of the project, taken on every call. refreshIssueContent compares against it.
    oldIssueProject = AssociationSemantics.getToOne(myIssue, "project");
    // Writing the id back into the parameters makes the redirect check in onEnter pass and gives
    // the reload URL a concrete id.
    if (!(EntityOperations.equals(myIssue, null)) && isEmptyIssueId((String) getTemplateParameters().get("issueId"))) {
      getTemplateParameters().put("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getId(myIssue));
    }
    return myIssue;
  }

  /**
   * The returned callback finishes an in-place edit. On submit it passes UPDATE access for the
   * current user to checkAccess, flushes the transient session so the edit is stored, and
   * refreshes the similar-issues child under "ic" and "it". On cancel it reverts the session. In
   * both cases it leaves edit mode.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {
    final Issue_RootHtmlTemplateComponent t = this;
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(final Boolean submit) {
        // submit is unboxed from Boolean here, so the editor must always pass true or false.
        if (submit) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
            public Boolean invoke(Entity it) {
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.UPDATE, it, myIssue);
            }
          }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue_RootTemplateController.You_have_no_rights_to_update_this_issues", new Object[]{}), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
          DnqUtils.getCurrentTransientSession().flush();
          Widget.addCommandResponseSafe((SimilarIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("si"), HtmlTemplate.refresh((SimilarIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("si")));
        } else {
          // Reverting discards the session's pending edits, so a cancelled edit leaves the issue
          // as it was.
          DnqUtils.getCurrentTransientSession().revert();
        }
        // Runs on both paths, so the page always leaves edit mode after the editor finishes.
        t.setEditMode(false, false);
      }
    };
  }

  /**
   * A project change re-renders only the main content child "ic"; the toolbar is left to
   * refreshIssueContent.
   */
  private _FunctionTypes._void_P0_E0 onProjectChange() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
      }
    };
  }

  /**
   * Updates the edit state on the server and on the client in one response. The edit and focus
   * flags are set on the "icr" container before its refresh is queued, so the re-render uses the
   * new flags. The page script then receives fsi.toggleEditMode with the same flag.
   */
  public void setEditMode(final boolean edit, final boolean focusDescription) {
    editMode = edit;
    IssueContainer_HtmlTemplateComponent.set$Edit((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), edit);
    IssueContainer_HtmlTemplateComponent.set$FocusDescription((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), focusDescription);
    Widget.addCommandResponseSafe((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), HtmlTemplate.refresh((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("fsi.toggleEditMode(");
          builderContext.append(Boolean.toString(edit));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this)));
  }

  /**
   * Returns the request's Referer header as a URL. A missing or empty header yields null, and a
   * header that cannot be parsed is logged and also yields null.
   */
  private URL getRefererUrl() {
    HttpServletRequest servletRequest = BaseApplication.getRequest();

    String refererUrl = servletRequest.getHeader("Referer");
    URL ref = null;
    if (refererUrl != null && refererUrl.length() > 0) {
      try {
        ref = new URL(refererUrl);
      } catch (MalformedURLException e) {
        if (log.isErrorEnabled()) {
          log.error("Can't parse referer url", e);
        }
      }
    }
    return ref;
  }

  /**
   * Requires DELETE access for the current user. It then sets the "deleted" flag instead of
   * removing the entity, flushes the session, and redirects to the folder's issue list with the
   * current query.
   */
  public void deleteIssue() {
    ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.DELETE, it, myIssue);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue_RootTemplateController.You_can_t_delete_issue", new Object[]{}), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // onCommandSubmit checks this same flag when it decides between redirecting away and
    // refreshing.
    PrimitiveAssociationSemantics.set(myIssue, "deleted", (Boolean) true, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, SpecialFolders.getUrl(folder, (String) getTemplateParameters().get("query"))));
  }

  /**
   * Opens the new-issue panel for the given draft id without linking it to this issue, because no
   * link type is passed.
   */
  public _FunctionTypes._void_P1_E0<? super String> showExistingDraft() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String id) {
        setNewIssueVisible(true, false, null, false, id);
      }
    };
  }

  /**
   * Shows or hides the new-issue panel. Showing requires the panel to be accessible and resolves a
   * draft from the given id, falling back to the panel's own draft. The draft may then be linked
   * to this issue. If the new create-issue screen is enabled, the page redirects to it instead.
   * Otherwise the draft is assigned, the client is told, the main panel is hidden or shown, and
   * the add-file menu is switched.
   */
  public void setNewIssueVisible(final boolean visible, boolean reflectNewIssuePanel, Entity linkPrototype, boolean inward, String draftId) {
    // Showing a panel the user cannot access changes nothing at all: no draft, no link and no
    // response.
    if (visible) {
      if (!(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isAccessible())) {
        return;
      }
    }
    Entity draft;
    // Hiding clears the draft to null, and setForNewIssue then sends the string form of null to
    // the client.
    if (visible) {
      Entity fromDraftId = ((DraftService) ServiceLocator.getBean("draftService")).getDraftFromId(draftId);
      if ((EntityOperations.equals(fromDraftId, null))) {
        fromDraftId = ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).getDraft();
      }
      draft = fromDraftId;
    } else {
      draft = null;
    }
    // A link is made only for a resolved draft, a link type and LINK access to this issue. Header
    // clicks pass no link type, so they never link.
    linkDraftToCurrentIssue(draft, linkPrototype, myIssue, inward);
    if (((FeatureFlag) ServiceLocator.getBean("newCreateIssueScreenFeatureFlag")).isEnabled()) {
      final String notNullDraftId = draft.getId().toString();
      Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getActionUrl("newIssue", new QueryParameter[]{new QueryParameter("draftId", notNullDraftId)})));
      return;
    }
    // Both change flags are computed before set$Draft below. Computed afterwards, draftChanged
    // would compare the draft with itself and always be false.
    boolean draftChanged = !(EntityOperations.equals(NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")), draft));
    boolean visibilityChanged = ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible() != visible;
    NewIssue_HtmlTemplateComponent.set$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni"), draft);
    setForNewIssue(visible, draft);
    // The script receives the inverse of visible, because showing the new-issue panel hides the
    // main panel. Example: visible=true emits "var visible = false;" and hides "mainPanel".
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var visible = ");
          builderContext.append(Boolean.toString(!(visible)));
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "mainPanel"))));
          builderContext.append("\", [])).setVisible(visible);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this)));
    // The panel's own visibility is set only when the draft or the visibility actually changed, so
    // the same state is not applied twice.
    if (draftChanged || visibilityChanged) {
      ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).setVisible(visible);
    }
    // The toolbar's "c" child can be absent, and the helpers below tolerate a missing subpart or
    // menu. The add-file menu is given the opposite of visible: it is hidden while the new-issue
    // panel is shown.
    if ((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("tb")).get("c") != null) {
      setAddFileMenuVisible(getAddFileMenu((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("tb")).get("c")).get("ctms")), visible);
    }
  }

  /**
   * The returned callback ends new-issue creation. A created issue redirects to its own page with
   * the current query; a cancel hides the panel again without redirecting.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean created) {
        if (created) {
          Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", (String) getTemplateParameters().get("query"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        } else {
          // Hiding passes no draft and no link type, so nothing is linked and the draft slot is
          // cleared.
          setNewIssueVisible(false, false, null, false, null);
        }
      }
    };
  }

  /**
   * The attached-to entity is ignored, because onAttach decides which panel to refresh from the
   * page state.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> onAttachAdd() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        onAttach();
      }
    };
  }

  /**
   * Refreshes the attachment panel the user is looking at, marking its last item to be outlined.
   * The choice is the draft's editor panel when the new-issue panel is visible, the edit panel
   * when the container is in edit mode, and the view panel otherwise.
   */
  public void onAttach() {
    AttachmentPanel_HtmlTemplateComponent attachmentPanel;
    // The draft editor is a child whose ref name is built by ParameterUtil from "ei" and the
    // current draft, so it is found only while that draft is assigned to the panel.
    if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
      attachmentPanel = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch");
    } else {
      // Reads the edit flag from the "icr" container, which setEditMode keeps in step with
      // editMode.
      if (IssueContainer_HtmlTemplateComponent.get$Edit((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr"))) {
        attachmentPanel = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ei")).get("atch");
      } else {
        attachmentPanel = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")).get("ap");
      }
    }
    // Unlike the static refresh helpers, this path has no null check on the panel.
    AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(attachmentPanel, true);
    Widget.addCommandResponseSafe(attachmentPanel, HtmlTemplate.refresh(attachmentPanel));
  }

  /**
   * Tells the client which entity the new-issue panel is editing and whether the command dialog
   * should catch typed letters. Example: visible=true gives setCatchLetters(false), so typing goes
   * to the new-issue form.
   */
  public void setForNewIssue(final boolean visible, final Entity newIssue) {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("commonController.setNewIssueId(\"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(newIssue)));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The "commandDialog &&" guard skips the call when no command dialog exists on the
          // client.
          builderContext.append("commandDialog && commandDialog.setCatchLetters(");
          builderContext.append(Boolean.toString(!(visible)));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, Issue_RootHtmlTemplateComponent.this)));
  }

  /**
   * Builds the entity listener that keeps this page in step with changes to myIssue. The viewer is
   * captured at creation time, and each refresh targets the narrowest child the change affects.
   */
  private IEntityListener createListener(final IssuesView view) {
    final Entity issueViewer = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    final Issue_RootHtmlTemplateComponent template = this;
    return new EntityAdapter<Entity>() {
      public void updatedSync(Entity old, Entity current) {
        // Reacts only when the user of the current context is the one who opened the page. Changes
        // by other users are left to the event listener, which in turn skips events authored by
        // this user.
        if (!(EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issueViewer))) {
          return;
        }
        // A change of the resolved state re-renders the whole main content. Other changes are
        // handled part by part below.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isResolved(current) != ((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).isResolved(old)) {
          Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
        } else {
          // A summary or description change refreshes only the "icr" container.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasSummaryOrDescriptionChanges(old)) {
            Widget.addCommandResponseSafe((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr"), HtmlTemplate.refresh((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")));
          }
          // Tag changes, as seen by this viewer, refresh both tag panels and the watches child.
          // The watchers list is reloaded if its template is loaded; otherwise only its count is
          // updated.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasTagsChanges(issueViewer, old)) {
            refreshTagsPanel((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tp"));
            refreshSecondTagsPanel((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tp2"));
            Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w")));
            IssueWatchersList_HtmlTemplateComponent iwl = (IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl");
            if (iwl != null) {
              if (!(iwl.isTemplateNotLoaded())) {
                iwl.reload();
              } else {
                iwl.updateCount(true);
              }
            }
          }
          // Plugin tabs are checked only when the resolved state did not change, because in that
          // case the whole content has already been refreshed.
          refreshTabs(old, current);
        }
        // After a link change the view is re-initialised first, so the count sent to the client
        // and the refreshed link children all use the new links.
        if (IssueLinkPrototypeUtil.hasLinksChanges(old)) {
          view.init();

          // Example: view.getSize() of 2 with allowRegularUiUpdate false sets the counter to "
          // (2)"; a size of 0 clears it.
          template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("var size = ");
                builderContext.append(String.valueOf(view.getSize()));
                builderContext.append(";");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(\"#\" + \"issueLinksCount\").text(size > 0 ?(");
                builderContext.append(Boolean.toString(allowRegularUiUpdate));
                builderContext.append(" ?size :' (' + size + ')') :'');");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }
          }, false, template)));
          // Refreshes both places where links are shown: the links tab under "it" and the link
          // panel under "icr".
          Widget.addCommandResponseSafe((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("il"), HtmlTemplate.refresh((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("il")));
          Widget.addCommandResponseSafe((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("lp"), HtmlTemplate.refresh((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("lp")));

        }
        // Property changes, as seen by this viewer, refresh the vertical properties under "is".
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(issueViewer, old)) {
          Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp")));
        }
        // Added comments refresh the attachment panel "ap". This check runs independently of the
        // branches above.
        if (!(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) old, "comments")))) {
          Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap")));
        }
        // A change to either permission association re-renders the visibility child and passes
        // whether the issue is now secured.
        if (EntityOperations.hasChanges((TransientEntity) old, "permittedGroup") || EntityOperations.hasChanges((TransientEntity) old, "permittedUser")) {
          refreshVisibilityInfo((Visibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("iv"), current);
        }
      }
    };
  }

  /**
   * Builds the listener that tells this page about other users' changes. It does not refresh
   * anything; it only queues a message offering a reload.
   */
  private EventListener createEventListener() {
    final Entity loggedUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    final DateTimeZone userTimezone = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone();

    final Issue_RootHtmlTemplateComponent template = this;
    return new EventListener() {
      public void onEvent(Event event) {
        Entity author = event.getAuthor();
        Entity issue = event.getIssue();

        // Skips events for other issues and events authored by the user who opened the page. The
        // null-safe helpers treat two nulls as equal.
        if (notEqual(issue, myIssue) || isEqual(author, loggedUser))
          return;

        // No message is shown while the new-issue panel is open.
        if ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni") != null && ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible())
          return;

        EventCategory category = event.getCategory();

        String msg = null;
        // Runs the visibility check and message building as the page's user. The finally block
        // below clears the temporary principal on every exit, including the early return.
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(loggedUser);
          // Events this user could not see produce no message.
          if (!category.createProxyEvent(event).isVisible()) {
            return;
          }

          // The data holder, when present, is disabled only while the time and message are
          // formatted, and the inner finally re-enables it.
          IssueRequestDataHolder dataHolder = IssueRequestDataHolder.getDontCreate();
          try {
            if (dataHolder != null) {
              dataHolder.disabled = true;
            }

            // Formats the event time in the page user's time zone and the localizer's locale,
            // using the "humanDateTime" format.
            String when = DateTimeOperations.print(DateTimeOperations.convert(event.getTimestamp(), userTimezone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());

            // Categories are compared by identity with the beans. An added comment gets the
            // comment message, any change in the links category gets the link message, and other
            // categories get the default message only if they have a renderer for the event.
            if (((EventCategory) ServiceLocator.getBean("commentsCategory")) == category && EntityOperations.equals(event.getType(), EventTypeImpl.ADD.get())) {
              msg = template.getCommentsChangeRefreshMessage(author, when);

            } else if (((EventCategory) ServiceLocator.getBean("linksCategory")) == category) {
              msg = template.getLinkChangeRefreshMessage(author, when);

            } else if (category.getRenderer(event) != null) {
              msg = template.getDefaultChangeRefreshMessage(author, when);
            }
          } finally {
            if (dataHolder != null) {
              dataHolder.disabled = false;
            }
          }
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }

        // msg stays null when no case matched, and showRefreshMessage then does nothing.
        template.showRefreshMessage(msg);
      }
    };
  }

  /**
   * Renders the localized "new comment" message. The three slots are filled with the escaped
   * author name in bold, the formatted time, and a refresh link.
   */
  private String getCommentsChangeRefreshMessage(final Entity updater, final String when) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issue_RootTemplateController.New_comment_added_by_{user}_at_{time}{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(updater, "User")).getVisibleName(updater)));
                builderContext.append("</span>");
              }
            }
          }, when, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              {
                // doReload's script attaches its click handler to the element with id
                // "refreshIssue", so all three messages use that id for their link.
                builderContext.append("<a id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssue", new Object[0])));
                builderContext.append("\" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[]{})));
                builderContext.append("</a>");
              }
            }
          }});
        }
      }
    }, false);
  }

  /**
   * The localized link-change message has only the refresh slot; updater and when are not used.
   */
  private String getLinkChangeRefreshMessage(final Entity updater, final String when) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issue_RootTemplateController.Issue_links_have_been_changed_{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              {
                builderContext.append("<a id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssue", new Object[0])));
                builderContext.append("\" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[]{})));
                builderContext.append("</a>");
              }
            }
          }});
        }
      }
    }, false);
  }

  /**
   * Same layout as the comment message, but with the generic "out of date" localized text.
   */
  private String getDefaultChangeRefreshMessage(final Entity updatedBy, final String updated) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issue_RootTemplateController.Issue_is_out_of_date_Change_was_made_by_{user}_at_{time}{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(updatedBy, "User")).getVisibleName(updatedBy)));
                builderContext.append("</span>");
              }
            }
          }, updated, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              {
                builderContext.append("<a id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssue", new Object[0])));
                builderContext.append("\" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[]{})));
                builderContext.append("</a>");
              }
            }
          }});
        }
      }
    }, false);
  }

  /**
   * Does not show the message directly. It queues a script that calls doReload on the server with
   * the message, and doReload stores the search state and then shows the popup.
   */
  private void showRefreshMessage(final String message) {
    if (message != null) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_doReload")));
            builderContext.append("\", {__param__message: \"");
            builderContext.append(JsStringUtil.stringLiteral(message));
            builderContext.append("\"}, {collectFormElements: false});");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this)));
    }
  }

  /**
   * Stores the current search text, filter folder and expectedIndex under the issue id through
   * QueryFetcher. After window.location.reload, onEnter's fetch for the same id restores the
   * query, folder and index. It then queues a script that shows the message.
   */
  public void doReload(final String message) {
    SearchBar_HtmlTemplateComponent searchBar = (SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("sp");
    QueryFetcher.put((String) getTemplateParameters().get("issueId"), (String) getTemplateParameters().get("issueId"), (String) ControllerOperations.getLabeledInputValue(searchBar.getWidget(ParameterUtil.getParameterString("searchField", new Object[0])).getWidgetId(), String.class), (Entity) ControllerOperations.getLabeledInputValue(searchBar.getWidget(ParameterUtil.getParameterString("filterFolder", new Object[0])).getWidgetId(), Entity.class), expectedIndex);
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The popup appears only when the client-side new-issue switcher exists and is hidden,
          // so an open new-issue form is not interrupted.
          builderContext.append("if (charisma.smartui.NewIssueSwitcher.instance && !charisma.smartui.NewIssueSwitcher.instance.isVisible()) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
          builderContext.append(JsStringUtil.stringLiteral(message));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The message's refresh link reloads the whole page, and that reload picks up the state
          // stored above.
          builderContext.append("$(\"#\" + \"refreshIssue\").click(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("window.location.reload();");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("});");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }, false, this)));
  }


  /**
   * Only null and "" count as empty; a query of " " is kept.
   */
  public static boolean isEmptyQuery(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Refreshes each visible plugin tab whose shouldUpdate returns true for this change. Each tab's
   * child is found under a ref name built from "pluginTab" and the tab's template name, and a
   * missing child is skipped.
   */
  private void refreshTabs(Entity old, Entity current) {
    IssueTabs_HtmlTemplateComponent issueTabs = (IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("it");
    for (IssueTab tab : ListSequence.fromList(IssueTabs_HtmlTemplateComponent.get$VisiblePluginTabs(issueTabs))) {
      if (tab.shouldUpdate(old, current)) {
        TemplateComponent pluginTab = (TemplateComponent) TemplateComponent.getChildrenTemplateComponents(issueTabs).get(ParameterUtil.getParameterString("pluginTab", new Object[]{tab.getTemplateName()}));
        if (pluginTab != null)
          Widget.addCommandResponseSafe(pluginTab, HtmlTemplate.refresh(pluginTab));
      }
    }
  }

  /**
   * Returns without linking when the draft or the link type is null, or when the user lacks LINK
   * access to the selected issue.
   */
  private void linkDraftToCurrentIssue(Entity draft, Entity linkPrototype, Entity selectedIssue, boolean inward) {
    if (EntityOperations.equals(draft, null) || EntityOperations.equals(linkPrototype, null) || !(((IssueImpl) DnqUtils.getPersistentClassInstance(selectedIssue, "Issue")).isAccessible(Operation.LINK, selectedIssue)))
      return;
    // The argument order sets the link direction. inward=true links the draft to the selected
    // issue; false links the selected issue to the draft, which is the case for subtasks.
    if (inward) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(draft, selectedIssue, linkPrototype);
    } else {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(selectedIssue, draft, linkPrototype);
    }
  }

  /**
   * True only for non-null strings of at least one character. This decides whether the description
   * widget is looked up in the page script.
   */
  public static boolean isNotEmptyDescription(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Same test as isEmptyQuery, used by getIssue to decide whether to write the loaded issue's id
   * into the parameters.
   */
  public static boolean isEmptyIssueId(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * The lookup happens on each call, so callers get the "ewfd" child as it exists at that moment.
   */
  private _FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent> getDialogProvider() {
    return new _FunctionTypes._return_P0_E0<EditWatchFolderDialog_HtmlTemplateComponent>() {
      public EditWatchFolderDialog_HtmlTemplateComponent invoke() {
        return (EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ewfd");
      }
    };
  }

  /**
   * Refreshes the search bar after a folder is saved or deleted, when the folder is new, removed,
   * or still pinned for the current user.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getFolderEditionHandler() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity folder) {
        if (EntityOperations.isNew(folder) || EntityOperations.isRemoved(folder) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isNotUnpinned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder)) {
          if (EntityOperations.isRemoved(folder)) {
            // The parameter shadows the field, so the field is named through the outer instance. A
            // removed folder is dropped so that later redirects do not use it.
            Issue_RootHtmlTemplateComponent.this.folder = null;
          }
          Widget.addCommandResponseSafe((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("sp"), HtmlTemplate.refresh((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("sp")));
        }
      }
    };
  }

  /**
   * Delegates to the "sl" child when invoked rather than when the callback is created.
   */
  private _FunctionTypes._void_P0_E0 backToIssueListServer() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((FullScreenStatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("sl")).backToIssueListServer();
      }
    };
  }

  /**
   * Only a true flag refreshes the visibility child; false leaves the page as it is.
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> refreshProperties() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean refreshVisibilityCombo) {
        if (refreshVisibilityCombo) {
          refreshVisibility((Visibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("iv"));
        }
      }
    };
  }

  /**
   * Chooses the attachment panel to refresh after an upload. isDraft points to the new-issue
   * draft's panel; otherwise editMode chooses between the edit panel and the view panel. Each
   * helper skips a missing panel.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> refreshOnUpload() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean draft) {
        if (draft) {
          refreshDraftAttachmentPanel((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch"));
        } else {
          // This path reads the editMode field, whereas onAttach reads the container's edit flag;
          // setEditMode sets both together.
          if (editMode) {
            refreshEditedAttachmentPanel((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ei")).get("atch"));
          } else {
            refreshAttachmentPanel((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap"));
          }
        }
      }
    };
  }

  /**
   * The issue argument is passed through, but only the draft flag affects which panel is
   * refreshed.
   */
  public void onUpload(Entity issue, boolean isDraft) {
    _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> upload = refreshOnUpload();
    upload.invoke(issue, isDraft);
  }

  /**
   * Null-safe inequality. notEqual(null, null) is false, and notEqual(x, null) for a non-null x is
   * the negation of x.equals(null).
   */
  private static boolean notEqual(Object v1, Object v2) {
    return (v1 != null ? !(v1.equals(v2)) : v1 != v2);
  }

  /**
   * Reloads the whole window, because the toolbar's CSS class reads the properties-on-the-left
   * setting only while the page is rendered.
   */
  private _FunctionTypes._void_P0_E0 onFlipProperties() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Issue_RootHtmlTemplateComponent.this));
      }
    };
  }

  /**
   * Null-safe equality, with two nulls equal. The event listener uses it to skip events by the
   * page's own user.
   */
  private static boolean isEqual(Object v1, Object v2) {
    return (v1 != null ? v1.equals(v2) : v1 == v2);
  }

  /**
   * A vote change refreshes the watches child "w" under "icr".
   */
  private _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshWatches((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w"));
      }
    };
  }

  /**
   * Returns the same window id that renderTemplate passes to fsi.initDragUpload.
   */
  private String getWindowId() {
    return BaseApplication.getCurrentWindowId();
  }

  /**
   * When an action controller is present, each action parameter string is converted by the
   * "typeConvertManager" bean to its declared type. issueId, projectKey and query become strings,
   * replyTo becomes an entity, and preventRedirect becomes a boolean. Without a controller the
   * superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("query", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("query"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("replyTo", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("replyTo"), Entity.class.getName()));
      // The target type is the primitive boolean's class name, and the result is stored as a
      // Boolean.
      MapSequence.fromMap(rootMap).put("preventRedirect", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("preventRedirect"), (boolean.class).getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Like the other static helpers below, this refreshes only when the child exists, so a missing
   * child causes no error.
   */
  private static void refreshByProperties(ByProperties_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Reloads the list in full instead of queuing a refresh response.
   */
  private static void reloadWatchersList(IssueWatchersList_HtmlTemplateComponent component) {
    if (null != component) {
      component.reload();
    }
  }

  /**
   * Updates only the vote count, leaving the rest of the component as it is.
   */
  private static void updateVotersTitle(VotersTitle_HtmlTemplateComponent component) {
    if (null != component) {
      component.updateCount();
    }
  }

  /**
   * Sets the menu to the opposite of the flag. Example: visible=true, meaning the new-issue panel
   * is shown, hides the add-file menu.
   */
  private static void setAddFileMenuVisible(AddFileMenu_HtmlTemplateComponent component, boolean visible) {
    if (null != component) {
      component.setVisible(!(visible));
    }
  }

  /**
   * Returns the "afm" child of the subpart, or null when the subpart itself is missing, which the
   * caller's helper tolerates.
   */
  private static AddFileMenu_HtmlTemplateComponent getAddFileMenu(CommandsToolbarMiddleSubpart_HtmlTemplateComponent component) {
    if (null != component) {
      return (AddFileMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(component).get("afm");
    }
    return null;
  }

  /**
   * Called when tags change, together with refreshSecondTagsPanel for the "tp2" child.
   */
  private static void refreshTagsPanel(TagsPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  private static void refreshSecondTagsPanel(TagsPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Re-renders the visibility child and passes whether the updated issue is secured.
   */
  private static void refreshVisibilityInfo(Visibility_HtmlTemplateComponent component, Entity current) {
    if (null != component) {
      component.refreshAndInform(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isSecured(current));
    }
  }

  /**
   * Used by the refreshProperties callback, which calls it only when asked to refresh the
   * visibility combo.
   */
  private static void refreshVisibility(Visibility_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Used only on the draft branch of refreshOnUpload.
   */
  private static void refreshDraftAttachmentPanel(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  private static void refreshEditedAttachmentPanel(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  private static void refreshAttachmentPanel(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Used by the voteChanged callback.
   */
  private static void refreshWatches(Watches_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }
}
