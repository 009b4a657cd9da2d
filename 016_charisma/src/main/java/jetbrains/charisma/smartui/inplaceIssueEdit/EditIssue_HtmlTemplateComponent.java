/*
 * Renders and drives the in-place issue editor. It builds an HTML container holding a text-editor
 * child, a preview, an attachment panel, and optional votes, visibility, competitor-link and
 * similar-issue children, plus a close-confirmation dialog, a template-URL generator and submit
 * and cancel controls. onEnter fills default flags and creates and attaches an issue listener, and
 * the before-render handler loads per-user state such as guest status and the close-confirmation
 * preference. doBuildComponentTree and renderTemplate then create the same children under the same
 * conditions and emit markup and JavaScript. Browser events return through the handlers registered
 * in initEventHandlers, and results leave through callbacks in the template parameters such as
 * onEditFinish, refreshProperties and onDraftUpdated.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.CompetitorIssueLinksProvider;
import jetbrains.charisma.persistent.CompetitorIssueLinksProviders;
import jetbrains.charisma.persistent.DraftListener;
import jetbrains.charisma.persistent.EditIssueListener;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.CompetitorLinks_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceSimilarIssue.SimilarIssuePanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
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
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/*EditIssue*/
public class EditIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Written to only at debug level, when isUpdateEditIssueTextRequired logs the stored summary
   * next to the summary held by the editor child, so comparison problems can be traced without
   * changing behaviour.
   */
  protected static Log log = LogFactory.getLog(EditIssue_HtmlTemplateComponent.class);
  /**
   * Created in onEnter by createListener, then attached to and detached from the event multiplexer
   * for the issue by startListener and stopListener. stopListener never resets this field, so it
   * stays non-null after a successful submit, and onDestroy still runs its cleanup branch under
   * the listener's user.
   */
  private EditIssueListener listener;
  private boolean hasLinks;
  private boolean hasTags;
  /**
   * Loaded before each render from the profile flag doNotShowCloseEditIssueFormConfirm and
   * overwritten by the confirmClose callback. When true, showConfirmationDialog skips the dialog
   * and cancels directly, even if the editor holds unsaved text.
   */
  private boolean noCloseConfirm;
  private Entity reporter;
  /**
   * Server-side record of whether the template URL input is shown. initTemplateProperties resets
   * it to false and each click of the toggle link flips it. The link's CSS class in the browser
   * stays in step only because both branches of the click handler emit the same toggleClass call.
   */
  private boolean showUrlForIssueTemplate;
  private Iterable<Entity> issueCreateAccessibleProjects;
  private String projectName;
  /**
   * Set by the before-render handler. renderTemplate and doBuildComponentTree read it to decide
   * whether a Visibility child is created and which footer variant gets one, so what they build
   * depends on the value that handler left.
   */
  private boolean isGuest;
  /**
   * Looked up for the issue in onEnter from the competitorIssueLinks bean. When it is null,
   * neither renderTemplate nor doBuildComponentTree creates the CompetitorLinks child, and the
   * import-info span around it is not emitted.
   */
  private CompetitorIssueLinksProvider foreignLinks;
  public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EditIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EditIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EditIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Used when the component is a root with neither a parent nor an action controller. The template
   * name is fixed to EditIssue, as in the no-argument form below, while the other constructors
   * take the name from the caller.
   */
  public EditIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssue", templateParameters);
  }
  public EditIssue_HtmlTemplateComponent() {
    super(null, null, "EditIssue");
  }
  /**
   * Registers the before-render state loader and every server-side reaction to browser events.
   * Widget-bound handlers find widgets by name on this component (cancelButton,
   * chageIssueTemplateURLVisibility) or inside named children (submitButtonContainer, eit), so
   * those names must match what renderTemplate emits. The methodCall_ paths are the names the
   * generated JavaScript calls, such as the submit shortcut script.
   */
  protected void initEventHandlers() {
    {
      // Recomputes per-render state from the issue and the current user each time the handler
      // runs. A changed profile preference or guest status is therefore picked up on the next
      // render, not fixed when the component was created.
      this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          hasTags = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).hasTags((Entity)getTemplateParameters().get("issue"));
          hasLinks = !(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllLinkedIssues((Entity)getTemplateParameters().get("issue"))));
          reporter = AssociationSemantics.<Entity>getToOne((Entity)getTemplateParameters().get("issue"), "reporter");
          final Entity user = ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get();
              // Reads the stored preference that showConfirmationDialog consults through
              // noCloseConfirm, so a choice saved by confirmClose also holds for later renders of
              // this editor and for new editors.
              noCloseConfirm = PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.<Entity>getToOne(user, "profile"), "doNotShowCloseEditIssueFormConfirm", Boolean.class, null);
              isGuest = ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
        }
      };
    }
    // The cancel button goes straight to cancel without the unsaved-text check. Within this class,
    // showConfirmationDialog is reached only through the methodCall_showConfirmationDialog path
    // registered further down.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        cancel();
      }
    }));
    // The submit click is looked up through the submitButtonContainer child because the
    // submitButton widget belongs to that child, not to this component. Renaming the child in the
    // build methods would break this lookup.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.<TemplateComponent>getChild(this, "submitButtonContainer").getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }));
    // Moves the issue to the project picked in the editor's project selector. Permissions are
    // checked first, with different rules for drafts and existing issues. Then the project is
    // assigned, the session flushed, the editor text reloaded, explicit visibility possibly
    // cleared and the properties panel refreshed.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.<TemplateComponent>getChild(this, "eit").getWidget("project").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity user = ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get();
        // The chosen project is read from the labeled input of the widget that raised the event,
        // so the handler uses the value the browser submitted with the change, cast to a Project
        // entity.
        Entity selectedProject = ControllerOperations.<Entity>getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class);
        Entity project = DnqUtils.cast(selectedProject, "Project");
        {
          // Drafts are handled leniently. If the user may not create issues in the chosen project,
          // an info message naming that project is shown and the user's initial draft project is
          // used instead, rather than failing the request.
          if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue"))) {
            if (!(((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_ISSUE, project, user))) {
              Widget.addCommandResponseSafe(EditIssue_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditIssue_HtmlTemplateComponent.this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Create_issue_permissions_revoked_for_project_{0}", new Object[]{PrimitiveAssociationSemantics.<String>get(project, "name", String.class, IssueFolderImpl.getNullName())})));
              try {
                // If even the fallback project cannot be determined and a SecurityException is
                // thrown, the editor is first closed through onEditFinish(false), when that
                // callback is present, and the exception is then rethrown unchanged.
                project = new DraftsProvider(user).getDraftInitialProject();
              } catch (SecurityException se) {
                if ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onEditFinish") != null) {
                  ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onEditFinish")).invoke(false);
                }
                throw se;
              }
            }
          } else {
            // An existing issue needs update access to the issue itself and create permission in
            // the target project. Either failure throws a localized SecurityException before
            // anything on the issue has been changed.
            if (!(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity)getTemplateParameters().get("issue")))) {
              throw new SecurityException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssue_TemplateController.Update_issue_permissions_revoked", new Object[0]));
            }
            if (!(((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_ISSUE, project, user))) {
              throw new SecurityException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssue_TemplateController.Create_issue_permissions_revoked", new Object[0]));
            }
          }
        }
        // Reassigns the issue through the project's issues aggregation. The transient session is
        // flushed before the editor child reloads its text, so the reload runs after the project
        // change has been pushed through the session.
        AggregationAssociationSemantics.setManyToOne(project, "issues", "project", (Entity)getTemplateParameters().get("issue"));
        DnqUtils.getCurrentTransientSession().flush();
        ((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("eit")).reloadText();
        // Explicit visibility is reset only for non-guest users and only when the issue has
        // permitted groups. In that case both the group list and the user list are cleared, so an
        // issue with permitted users but no groups keeps its users.
        if ((!(((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) && !(QueryOperations.isEmpty(AssociationSemantics.getToMany((Entity)getTemplateParameters().get("issue"), "permittedGroup"))))) {
          UndirectedAssociationSemantics.clearManyToMany((Entity)getTemplateParameters().get("issue"), "permittedGroup", "securedIssues");
          UndirectedAssociationSemantics.clearManyToMany((Entity)getTemplateParameters().get("issue"), "permittedUser", "visibleIssues");
        }
        // refreshProperties is optional here and is invoked with true. updatedSync invokes the
        // same callback with false when another change by this user touched properties.
        if ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("refreshProperties") != null) {
          ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("refreshProperties")).invoke(true);
        }
      }
    }));
    // Toggles the generated issue-template URL. Showing it rebuilds the URL from the issue's
    // current state on every click, while hiding only changes the page and leaves the URL input's
    // value as it was.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("chageIssueTemplateURLVisibility").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showUrlForIssueTemplate = !(showUrlForIssueTemplate);
        if (showUrlForIssueTemplate) {
          // Get commands from issue 
          Iterable<String> commands = ((CommandService)ServiceLocator.getBean("commandService")).createCommandFromIssue((Entity)getTemplateParameters().get("issue"));
          // Each command string is URL-encoded as UTF-8 before being appended by hand, so a
          // command "Priority Major" becomes "Priority+Major". Project, summary and description go
          // through QueryParameter objects with the typeConvertManager bean instead.
          commands = Sequence.fromIterable(commands).select(new ISelector<String, String>() {
            public String select(String it) {
              try {
                return URLEncoder.encode(it, "UTF-8");
              } catch (UnsupportedEncodingException e) {
                return null;
              }
            }
          });
          // Get additional parameters: project, summary, description 
          final Wrappers._T<String> url = new Wrappers._T<String>(UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{new QueryParameter("project", PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity)getTemplateParameters().get("issue"), "project"), "shortName", String.class, null), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("clearDraft", Boolean.valueOf(true), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("description", trimDescription(PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("summary", trimSummary(PrimitiveAssociationSemantics.<String>get((Entity)getTemplateParameters().get("issue"), "summary", String.class, null)), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))}));
          // Add commands to the url 
          url.value += "&c=" + IterableUtils.join(Sequence.fromIterable(commands), "&c=");
          // Prepend the base url where possible 
          url.value = UrlUtil.tryPrependBaseUrl(url.value);
          // By this point the commands follow a literal "&c=" and are joined with "&c=", so the
          // commands a and b give "...&c=a&c=b". The prefix is added even when no command was
          // produced. tryPrependBaseUrl was then applied to the whole string.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The browser script toggles the link's close class, writes the URL into the
              // read-only input, fades the input in over 200 ms and selects its text. Widget ids
              // and the URL pass through JsStringUtil.stringLiteral before being placed inside the
              // quoted script strings.
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "chageIssueTemplateURLVisibility"))));
              builderContext.append("\", [])).toggleClass(\"generate-template__close\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "urlForIssueTemplate"))));
              builderContext.append("\", [])).val(\"");
              builderContext.append(JsStringUtil.stringLiteral(url.value));
              builderContext.append("\").fadeIn(200);");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "urlForIssueTemplate"))));
              builderContext.append("\", []).select();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditIssue_HtmlTemplateComponent.this)));
        } else {
          // Hiding reverses both visible effects: the input is hidden and the link class is
          // toggled back. This keeps the class in step with showUrlForIssueTemplate, which was
          // already flipped above.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "urlForIssueTemplate"))));
              builderContext.append("\", [])).hide();");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "chageIssueTemplateURLVisibility"))));
              builderContext.append("\", [])).toggleClass(\"generate-template__close\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditIssue_HtmlTemplateComponent.this)));
        }
      }
    }));
    // Target of the keyboard shortcut script emitted at the end of renderTemplate. It reaches
    // submit by the same route as the submit button, so both paths share the listener handling in
    // submit.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      public void handle() {
        submit();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
    // The only route into showConfirmationDialog. Unlike the cancel button, it checks
    // noCloseConfirm and unsaved text in the editor child before closing.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showConfirmationDialog")) {
      public void handle() {
        showConfirmationDialog();
      }
    });
  }
  /**
   * Starts the URL panel hidden, so the first click of the toggle link shows it and builds the
   * URL.
   */
  protected void initTemplateProperties() {
    showUrlForIssueTemplate = false;
  }
  /**
   * Fills absent boolean parameters with false. renderTemplate, doBuildComponentTree and
   * getCloseLabel cast these to Boolean and unbox them, so callers may omit them. Only null
   * entries are replaced, so an explicit true stays.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("isNew") == null) {
      this.getTemplateParameters().put("isNew", false);
    }
    if (this.getTemplateParameters().get("focusDescription") == null) {
      this.getTemplateParameters().put("focusDescription", false);
    }
    if (this.getTemplateParameters().get("visibleByDefault") == null) {
      this.getTemplateParameters().put("visibleByDefault", false);
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    if (this.getTemplateParameters().get("fsi") == null) {
      this.getTemplateParameters().put("fsi", false);
    }
    // The listener is created before it is attached. Its kind, draft or regular, is chosen from
    // the issue's draft status at this moment; a later change of that status does not swap it.
    this.listener = createListener();
    startListener();
    this.foreignLinks = ((CompetitorIssueLinksProviders)ServiceLocator.getBean("competitorIssueLinks")).forIssue((Entity)getTemplateParameters().get("issue"));
  }
  /**
   * Tears down in a fixed order: detach the listener, then, running as the listener's user set as
   * temporary server principal, delete the issue if it still exists and is flagged tmp. The
   * finally blocks unset the principal and still call super.onDestroy when removal or flushing
   * throws.
   */
  protected void onDestroy() {
    try {
      EditIssueListener listener2 = stopListener();
      // When no listener was ever created, nothing is removed and no principal is switched, so the
      // tmp cleanup depends on onEnter having run.
      if (listener2 != null) {
        try {
          ((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(listener2.getUser());
          // The removed check comes before the tmp flag is read, so an issue already removed
          // elsewhere skips both the read and the removal.
          if (!(EntityOperations.isRemoved((Entity)getTemplateParameters().get("issue"))) && PrimitiveAssociationSemantics.<Boolean>get((Entity)getTemplateParameters().get("issue"), "tmp", Boolean.class, null)) {
            // a temporary issue is removed when the editor is destroyed 
            EntityOperations.remove((Entity)getTemplateParameters().get("issue"));
            // Flushes straight away so the deletion of the tmp issue is pushed through the session
            // while the temporary principal is still in place.
            DnqUtils.getCurrentTransientSession().flush();
          }
        } finally {
          ((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }
    } finally {
      super.onDestroy();
    }
  }
  /**
   * Emits the editor markup and its JavaScript. Each child is reused from the previous render by
   * name where possible and otherwise created, then registered and built into the output. The
   * children and their conditions mirror doBuildComponentTree, and the two must be changed
   * together so that the built tree and the emitted markup name the same children.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueEditContainer")});
    this.setRefreshElementId(id);
    // When the component renders hidden, only the refresh element id set above is recorded and no
    // markup at all is produced.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueEditContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueEditContainer")})));
    builderContext.append("\"");
    // An absent cssClass parameter leaves the outer class as "edit-content " with a trailing
    // space.
    builderContext.append(" class=\"edit-content ");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The inner class string is put together from four conditional parts separated by spaces. With
    // allowRegularUiUpdate false, isNew false and fsi true it reads "edit-content_regular
    // regular_highlight ". With allowRegularUiUpdate true it reads " edit-content__block  ".
    builderContext.append("<div class=\"");
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("edit-content_regular");
    }
    builderContext.append(" ");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("edit-content__block");
    }
    builderContext.append(" ");
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("regular_highlight");
    }
    builderContext.append(" ");
    // issueContainer__fsi is added only in the non-regular layout and then when the issue is new
    // or fsi is false. isNew true adds it whatever fsi holds, and isNew false with fsi true leaves
    // it out.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) && (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isNew")) || !(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))))) {
      builderContext.append("issueContainer__fsi");
    }
    builderContext.append("\" iid=\"");
    // iid carries the issue converted to a string by the typeConvertManager bean. The same string
    // form is used for the cancel button's p0 attribute and the submit-button focus script.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueEditContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueEditContent")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Every child block follows one pattern: a fresh parameter map; reuse of the child of the
      // same name from the previous render via getOldChildTemplateComponent with the new map, or
      // else a new instance; then a ref name, registration on the current component and a build
      // into the output. Reusing the object keeps whatever state the child holds between renders.
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The editor child gets a new closure from onSummaryOrDescriptionChange on each render.
      // Edits reported through it refresh the preview and, for drafts, the similar-issue search.
      childTemplateParameters.put("onChange", ((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onSummaryOrDescriptionChange());
      childTemplateParameters.put("focusDescription", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("focusDescription"));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      childTemplateParameters.put("refreshDraftMessage", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "eit";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component == null) {
          component = new EditIssueText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          component.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built with no parent or controller and is not
        // registered anywhere, so later lookups by name on this component cannot find it.
        component = new EditIssueText_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      component.setRefName("eit");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
      }
      TemplateComponent.buildTemplateComponent(component, builderContext);
    }
    // The similar-issue panel exists only for drafts. This is why onSummaryOrDescriptionChange and
    // updateEditIssueTextAndPreview null-check the sip child before using it.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      {
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("initialSample", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent component;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sip";
          component = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (component == null) {
            component = new SimilarIssuePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            component.setTemplateParameters(childTemplateParameters);
          }
        } else {
          component = new SimilarIssuePanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        component.setRefName("sip");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
        }
        TemplateComponent.buildTemplateComponent(component, builderContext);
      }
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The preview starts from the summary, description and markdown flag stored on the issue at
      // render time. Later changes arrive through refreshPreview or refresh calls, not through a
      // re-render.
      childTemplateParameters.put("description", PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"));
      childTemplateParameters.put("summary", PrimitiveAssociationSemantics.<String>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null));
      childTemplateParameters.put("usesMarkdown", PrimitiveAssociationSemantics.<Boolean>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component == null) {
          component = new IssuePreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          component.setTemplateParameters(childTemplateParameters);
        }
      } else {
        component = new IssuePreview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      component.setRefName("ip");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
      }
      TemplateComponent.buildTemplateComponent(component, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The attachment panel is asked for the full list with its attach button. Its
      // methodCall_attachCallback path is what the clipboard script below calls after a paste.
      childTemplateParameters.put("fullList", true);
      childTemplateParameters.put("showAttachButton", true);
      childTemplateParameters.put("cssClass", "edit-issue-form__i__attachments");
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "atch";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component == null) {
          component = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          component.setTemplateParameters(childTemplateParameters);
        }
      } else {
        component = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      component.setRefName("atch");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
      }
      TemplateComponent.buildTemplateComponent(component, builderContext);
    }
    // The clipboard script is emitted only when the current user may create attachments in the
    // issue's project, so users without that permission get no paste handling on the description
    // field.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).getProject((Entity)((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")), ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the separate JavaScript content block rather than the HTML stream,
      // and is closed with endContentBlock after the if block.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("if (ClipboardUtils) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("ClipboardUtils.getInstance(\"");
      builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
      builderContext.append("\").subscribeSelector($(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "description"))));
      builderContext.append("\", [])), function (data) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // On each clipboard event the attachment panel's callback is invoked first. Only when data
      // is present is the pasted item's name inserted into the description text area.
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "atch").getEventPath("methodCall_attachCallback")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("if (data) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The markdown mode for the inserted image name comes from the editor child's markdownToggle
      // widget. It falls back to false when that widget is not found on the page.
      builderContext.append("var usesMarkdown = cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "markdownToggle"))));
      builderContext.append("\", []) ?cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "markdownToggle"))));
      builderContext.append("\", []).checked :false;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("AttachActionsUtils.insertImageNameToTextarea(data['name'], cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "description"))));
      builderContext.append("\", []), usesMarkdown);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The second callback returns undefined while a modal dialog is visible and otherwise the
      // issue's persistent id, so pastes made while a dialog is open get no issue id.
      builderContext.append("if (Webr.component.panel.Dialog.isModalVisible()) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("return undefined;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("return \"");
      builderContext.append(JsStringUtil.stringLiteral(DnqUtils.toPersistentId((Entity)((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))));
      builderContext.append("\";");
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
      builderContext.endContentBlock();
    }
    // The middle block with votes, competitor links and visibility appears only in the non-regular
    // layout. In the regular layout visibility moves to the footer instead.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"fsi-mid\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Votes are offered only for issues that are not drafts.
      if (!(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent component;
          if (currentTemplateComponent != null) {
            String childTemplateName = "v";
            component = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (component == null) {
              component = new Votes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              component.setTemplateParameters(childTemplateParameters);
            }
          } else {
            component = new Votes_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          component.setRefName("v");
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
          }
          TemplateComponent.buildTemplateComponent(component, builderContext);
        }
      }
      if (foreignLinks != null) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"import-info\">");
        {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("foreignLinks", EditIssue_HtmlTemplateComponent.this.foreignLinks);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent component;
          if (currentTemplateComponent != null) {
            String childTemplateName = "CompetitorLinks";
            component = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (component == null) {
              component = new CompetitorLinks_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              component.setTemplateParameters(childTemplateParameters);
            }
          } else {
            component = new CompetitorLinks_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          component.setRefName("CompetitorLinks");
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
          }
          TemplateComponent.buildTemplateComponent(component, builderContext);
        }
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      // Guests get no Visibility child. Its name iv is shared with the footer variant below, but
      // the two cannot both occur: this one needs allowRegularUiUpdate false and the other needs
      // it true.
      if (!(isGuest)) {
        {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent component;
          if (currentTemplateComponent != null) {
            String childTemplateName = "iv";
            component = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (component == null) {
              component = new Visibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              component.setTemplateParameters(childTemplateParameters);
            }
          } else {
            component = new Visibility_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          component.setRefName("iv");
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
          }
          TemplateComponent.buildTemplateComponent(component, builderContext);
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The dialog receives its text and two closures. confirmClose stores the "do not ask again"
      // choice and closes the editor, and returnFocus moves focus back to the summary field.
      childTemplateParameters.put("textConfirmation", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Close_edit_issue_form", new Object[]{builderContext}));
      childTemplateParameters.put("confirmClose", ((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).confirmClose());
      childTemplateParameters.put("returnFocus", ((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).returnFocus());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cd";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component == null) {
          component = new ConfirmCloseDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          component.setTemplateParameters(childTemplateParameters);
        }
      } else {
        component = new ConfirmCloseDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      component.setRefName("cd");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
      }
      // The wrapper is constructed around the dialog component with shouldRenderUnWrapped
      // returning false. The instance is not kept in a variable, so any effect it has comes from
      // its constructor.
      new AbstractWrapper(component) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(component, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // The footer class is built like the inner container's. allowRegularUiUpdate true gives
    // "ring-form__footer ring-form__footer_edit-issue ", and false gives "  buttons".
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-form__footer");
    }
    builderContext.append(" ");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-form__footer_edit-issue");
    }
    builderContext.append(" ");
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("buttons");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"generate-template ");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("generate-template_r");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("chageIssueTemplateURLVisibility"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("chageIssueTemplateURLVisibility")})));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssue.Generate_issue_template_url", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The read-only URL input is registered with an empty value and filled only by the script sent
    // from the toggle handler. Its name and id must stay urlForIssueTemplate, because that script
    // finds it by that name.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("urlForIssueTemplate"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("urlForIssueTemplate"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("urlForIssueTemplate")})));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input generate-template__url\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("urlForIssueTemplate"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Footer variant of the Visibility child, for the regular layout and non-guests only. See the
    // guest check above for why the shared name iv never clashes.
    if ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(isGuest))) {
      {
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        childTemplateParameters.put("cssClass", "edit-issue-form__i__visibility");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent component;
        if (currentTemplateComponent != null) {
          String childTemplateName = "iv";
          component = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (component == null) {
            component = new Visibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            component.setTemplateParameters(childTemplateParameters);
          }
        } else {
          component = new Visibility_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        component.setRefName("iv");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
        }
        TemplateComponent.buildTemplateComponent(component, builderContext);
      }
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    {
      // The submit-button child gets the mandatoryFieldError supplier and the isNew and
      // visibleByDefault flags unchanged. initEventHandlers relies on its submitButton widget
      // being inside this child.
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      childTemplateParameters.put("isNew", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isNew"));
      childTemplateParameters.put("mandatoryFieldError", (_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError"));
      childTemplateParameters.put("visibleByDefault", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "submitButtonContainer";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component == null) {
          component = new IssueSubmitButton_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          component.setTemplateParameters(childTemplateParameters);
        }
      } else {
        component = new IssueSubmitButton_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      component.setRefName("submitButtonContainer");
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(component.getTemplateName(), component);
      }
      TemplateComponent.buildTemplateComponent(component, builderContext);
    }
    // The cancel button is rendered only when visibleByDefault is false. The cancelButton click
    // handler in initEventHandlers is bound to it and calls cancel directly.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault")))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is derived from the widget name together with the issue, and the p0 attribute holds
      // the issue's string form, so each issue's cancel button gets its own id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip shows how the CancelEdit key binding is presented, taken from the keyContainer
      // bean.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CancelEdit").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ");
      if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("ring-btn");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The label comes from getCloseLabel: Close for new issues, Cancel otherwise.
      builderContext.append(((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCloseLabel());
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Initializes the property selector for this issue, keyed by the ivp parameter string and the
    // container element's id. It is given two focus callbacks and one key handler.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.PropertySelector.getInstance().init(\"");
    builderContext.append(ParameterUtil.getParameterString("ivp", new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")}));
    builderContext.append("\", cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueEditContainer"))));
    builderContext.append("\", []).id, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Both focus callbacks wait 100 ms before focusing, the first on the editor child's
    // description field and the second on the submit button, whose widget id includes the issue's
    // string form.
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "description"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 100);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "submitButtonContainer"), "submitButton"))));
    builderContext.append("\", [\"");
    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"]).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 100);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Keys matching the SubmitIssueEdit shortcut call methodCall_submit with preventDoubleSubmit
    // set and return false so the key goes no further. That path runs submit on the server.
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"SubmitIssueEdit\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_submit")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the child tree without producing output, using the same children and conditions as
   * renderTemplate. It differs in that it sets no ref names, registers each child directly on the
   * current component, and uses the parameters-only constructor when there is no current
   * component.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onChange", ((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onSummaryOrDescriptionChange());
      childTemplateParameters.put("focusDescription", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("focusDescription"));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      childTemplateParameters.put("refreshDraftMessage", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "eit";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParameters);
        } else {
          component = new EditIssueText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration uses the child's template name, which for reused and newly created children
        // is the name passed in, such as eit.
        currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new EditIssueText_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    }
    // As in renderTemplate, the similar-issue child is created only for drafts.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      {
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("initialSample", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent component;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sip";
          component = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (component != null) {
            component.setTemplateParameters(childTemplateParameters);
          } else {
            component = new SimilarIssuePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
        } else {
          component = new SimilarIssuePanel_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(component, builderContext);
      }
    }
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("description", PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"));
      childTemplateParameters.put("summary", PrimitiveAssociationSemantics.<String>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null));
      childTemplateParameters.put("usesMarkdown", PrimitiveAssociationSemantics.<Boolean>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParameters);
        } else {
          component = new IssuePreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new IssuePreview_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("fullList", true);
      childTemplateParameters.put("showAttachButton", true);
      childTemplateParameters.put("cssClass", "edit-issue-form__i__attachments");
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "atch";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParameters);
        } else {
          component = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    }
    // Same layout split as in renderTemplate: votes, competitor links and the guest-gated
    // visibility child exist only when allowRegularUiUpdate is false.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      if (!(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent component;
          if (currentTemplateComponent != null) {
            String childTemplateName = "v";
            component = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (component != null) {
              component.setTemplateParameters(childTemplateParameters);
            } else {
              component = new Votes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
          } else {
            component = new Votes_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(component, builderContext);
        }
      }
      if (foreignLinks != null) {
        {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("foreignLinks", EditIssue_HtmlTemplateComponent.this.foreignLinks);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent component;
          if (currentTemplateComponent != null) {
            String childTemplateName = "CompetitorLinks";
            component = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (component != null) {
              component.setTemplateParameters(childTemplateParameters);
            } else {
              component = new CompetitorLinks_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
          } else {
            component = new CompetitorLinks_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(component, builderContext);
        }
      }
      if (!(isGuest)) {
        {
          final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent component;
          if (currentTemplateComponent != null) {
            String childTemplateName = "iv";
            component = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (component != null) {
              component.setTemplateParameters(childTemplateParameters);
            } else {
              component = new Visibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
          } else {
            component = new Visibility_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(component, builderContext);
        }
      }
    }
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("textConfirmation", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssue.Close_edit_issue_form", new Object[]{builderContext}));
      childTemplateParameters.put("confirmClose", ((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).confirmClose());
      childTemplateParameters.put("returnFocus", ((EditIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).returnFocus());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cd";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParameters);
        } else {
          component = new ConfirmCloseDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new ConfirmCloseDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    }
    // Regular-layout visibility child. Its condition excludes the iv created in the block above,
    // so at most one child named iv is registered.
    if ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(isGuest))) {
      {
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        childTemplateParameters.put("cssClass", "edit-issue-form__i__visibility");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent component;
        if (currentTemplateComponent != null) {
          String childTemplateName = "iv";
          component = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (component != null) {
            component.setTemplateParameters(childTemplateParameters);
          } else {
            component = new Visibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
        } else {
          component = new Visibility_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(component, builderContext);
      }
    }
    {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      childTemplateParameters.put("isNew", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isNew"));
      childTemplateParameters.put("mandatoryFieldError", (_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldError"));
      childTemplateParameters.put("visibleByDefault", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (currentTemplateComponent != null) {
        String childTemplateName = "submitButtonContainer";
        component = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (component != null) {
          component.setTemplateParameters(childTemplateParameters);
        } else {
          component = new IssueSubmitButton_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new IssueSubmitButton_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    }
  }
  /**
   * Commits the edit. The listener is detached first, so it is not attached while the editor's own
   * text is applied, onEditFinish(true) is called and the session is flushed; the editor child is
   * disposed last. Any RuntimeException re-attaches the listener for the still-open editor and is
   * rethrown.
   */
  public void submit() {
    try {
      stopListener();
      ((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("eit")).applyChangesToIssue();
      ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onEditFinish")).invoke(true);
      DnqUtils.getCurrentTransientSession().flush();
      ((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("eit")).dispose();
    } catch (RuntimeException e) {
      // Restart the listener when submitting fails 
      startListener();
      throw e;
    }
  }
  /**
   * Attaches the listener for the issue. Besides onEnter, it is called only from the failure path
   * of submit, after stopListener has run at the start of that method.
   */
  private void startListener() {
    EventsMultiplexerLegacy.getInstance().addListener((Entity)getTemplateParameters().get("issue"), listener);
  }
  /**
   * Relies on onEnter having replaced a missing isNew with false before the unboxing. isNew true
   * gives the General.Close text and false gives General.Cancel.
   */
  private String getCloseLabel() {
    return ((boolean)((Boolean)getTemplateParameters().get("isNew")) ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Close", new Object[0]) : ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0]));
  }
  /**
   * Returns the listener it detached so onDestroy can switch to that listener's user. It returns
   * null, and detaches nothing, when onEnter never created one.
   */
  private EditIssueListener stopListener() {
    EditIssueListener result = listener;
    if (result != null) {
      EventsMultiplexerLegacy.removeListenerSafe((Entity)getTemplateParameters().get("issue"), result);
    }
    return result;
  }
  /**
   * Closes the editor without saving by invoking onEditFinish(false). Unlike the project-change
   * handler it does not check for null, so callers must always supply onEditFinish.
   */
  public void cancel() {
    ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onEditFinish")).invoke(false);
  }
  /**
   * Callback given to the editor child. Each reported edit refreshes the preview with the edited
   * text, skipping when no preview child exists, and starts a new similar-issue search for drafts,
   * where the sip child exists.
   */
  private _FunctionTypes._void_P3_E0<? super String, ? super String, ? super Boolean> onSummaryOrDescriptionChange() {
    return new _FunctionTypes._void_P3_E0<String, String, Boolean>() {
      public void invoke(String summary, String description, Boolean usesMarkdown) {
        refreshPreview((IssuePreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("ip"), summary, description, usesMarkdown);
        if ((SimilarIssuePanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("sip") != null) {
          ((SimilarIssuePanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditIssue_HtmlTemplateComponent.this).get("sip")).requestSearch((Entity)getTemplateParameters().get("issue"));
        }
      }
    };
  }
  /**
   * Reloads the editor child from the stored issue, then refreshes the preview and the
   * similar-issue search from the stored values. It is used when an update by this user changed a
   * draft's text outside the editor.
   */
  private void updateEditIssueTextAndPreview() {
    ((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("eit")).reloadAndUpdate();
    if ((IssuePreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ip") != null) {
      ((IssuePreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ip")).refresh(PrimitiveAssociationSemantics.<String>get((Entity)getTemplateParameters().get("issue"), "summary", String.class, null), PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description"), PrimitiveAssociationSemantics.<Boolean>get((Entity)getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null));
    }
    if ((SimilarIssuePanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("sip") != null) {
      ((SimilarIssuePanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("sip")).requestSearch((Entity)getTemplateParameters().get("issue"));
    }
  }
  /**
   * Picks the listener kind from the issue's draft status. Both kinds forward updates to
   * updatedSync with the listener's user. The draft kind also reports created issues and ignores
   * updates whose windowId differs from the current window.
   */
  private EditIssueListener createListener() {
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue"))) {
      return new DraftListener(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()) {
        // When a draft turns into an issue, the new issue's string form is passed to
        // onDraftUpdated. That callback is invoked without a null check.
        public void issueCreated(Entity newIssue) {
          ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onDraftUpdated")).invoke(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(newIssue));
        }
        public void updatedSync(Entity old, Entity current) {
          // equalObjects treats two nulls as equal, so a listener with no window id acts only when
          // there is also no current window id.
          if (equalObjects(windowId, BaseApplication.getCurrentWindowId())) {
            EditIssue_HtmlTemplateComponent.this.updatedSync(old, current, getUser());
          }
        }
      };
    }
    return new EditIssueListener(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()) {
      public void updatedSync(Entity old, Entity current) {
        EditIssue_HtmlTemplateComponent.this.updatedSync(old, current, getUser());
      }
    };
  }
  /**
   * Reacts to an issue update reported by the listener, but only when the issue's updatedBy is the
   * logged-in user. Property changes refresh the properties panel and preview, and draft text
   * changes reload the editor.
   */
  private void updatedSync(Entity old, Entity current, Entity loggedInUser) {
    // Updates made by anyone else, or with no updatedBy, are ignored here entirely.
    if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(current, "updatedBy"), loggedInUser))) {
      return;
    }
    // Property changes are judged on the old entity for this user. The properties panel is
    // refreshed with false and the preview with the issue's stored summary, description and
    // markdown flag.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(loggedInUser, old)) {
      // Refresh issue properties and the preview 
      ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("refreshProperties")).invoke(false);
      getIssuePreview(this).refresh(PrimitiveAssociationSemantics.<String>get((Entity)getTemplateParameters().get("issue"), "summary", String.class, null), PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description"), PrimitiveAssociationSemantics.<Boolean>get((Entity)getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null));
    }
    // Only drafts get their editor text replaced, and only when the stored text differs from what
    // the editor holds, so typing in progress is not overwritten by an identical value.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue")) && isUpdateEditIssueTextRequired()) {
      updateEditIssueTextAndPreview();
    }
  }
  /**
   * Compares the stored summary, description and markdown flag with the editor child's tuple and
   * reports whether any differ. Descriptions are compared after stripping carriage returns, so
   * stored "a\r\nb" and edited "a\nb" count as equal. The checks short-circuit in order: summary,
   * then description, then markdown.
   */
  private boolean isUpdateEditIssueTextRequired() {
    Tuples._3<String, String, Boolean> summaryDescriptionAndMD = ((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("eit")).get();
    if (log.isDebugEnabled()) {
      log.debug("isUpdateEditIssueTextRequired [" + PrimitiveAssociationSemantics.<String>get((Entity)getTemplateParameters().get("issue"), "summary", String.class, null) + "] [" + summaryDescriptionAndMD._0() + "]");
    }
    // The editor's markdown value is unboxed and reboxed before comparison. A stored null against
    // an edited false counts as different, because null is compared to a non-null Boolean.
    return notEqualSummary(PrimitiveAssociationSemantics.<String>get((Entity)getTemplateParameters().get("issue"), "summary", String.class, null), summaryDescriptionAndMD._0()) || notEqualDescription(fixNewLines(PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description")), fixNewLines((String)summaryDescriptionAndMD._1())) || notEqualUsesMarkdown(PrimitiveAssociationSemantics.<Boolean>get((Entity)getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null), (boolean)summaryDescriptionAndMD._2());
  }
  /**
   * Removes every carriage return and returns null and empty strings unchanged. "x\r\ny" becomes
   * "x\ny", and a lone "a\rb" becomes "ab" rather than gaining a line break.
   */
  private String fixNewLines(String s) {
    if (s != null && s.length() > 0) {
      return s.replace("\r", "");
    }
    return s;
  }
  /**
   * Callback for the close dialog. It stores the user's choice in the profile inside _Txn.runNew,
   * copies it into noCloseConfirm so this editor stops asking, and then closes without saving.
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> confirmClose() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(final Boolean doNotShowConfirmation) {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            PrimitiveAssociationSemantics.set(AssociationSemantics.<Entity>getToOne(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "profile"), "doNotShowCloseEditIssueFormConfirm", doNotShowConfirmation, Boolean.class);
          }
        });
        noCloseConfirm = doNotShowConfirmation;
        EditIssue_HtmlTemplateComponent.this.cancel();
      }
    };
  }
  /**
   * Asks for confirmation only when the preference allows it and the editor child reports a
   * summary or description change. Otherwise, including with no changes, it cancels immediately.
   */
  private void showConfirmationDialog() {
    final Entity user = ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get();
    if (!(noCloseConfirm) && ((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("eit")).summaryOrDescriptionHasChange()) {
      ((ConfirmCloseDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cd")).show(user, noCloseConfirm, true);
    } else {
      cancel();
    }
  }
  /**
   * Produces the dialog's return-focus closure. It sends a script that focuses the editor child's
   * summary widget, found by name when the script is built.
   */
  private _FunctionTypes._void_P0_E0 returnFocus() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "eit"), "summary"))));
            builderContext.append("\", [])).focus();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditIssue_HtmlTemplateComponent.this)));
      }
    };
  }
  /**
   * Null-safe wrapper so edit callbacks work when no preview child is registered.
   */
  private static void refreshPreview(IssuePreview_HtmlTemplateComponent preview, String summary, String description, boolean usesMarkdown) {
    if (null != preview) {
      preview.refresh(summary, description, usesMarkdown);
    }
  }
  /**
   * Returns the component's preview child, or null when the component itself is null. A missing ip
   * child also yields null.
   */
  private static IssuePreview_HtmlTemplateComponent getIssuePreview(EditIssue_HtmlTemplateComponent component) {
    if (null != component) {
      return (IssuePreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("ip");
    }
    return null;
  }
  /**
   * Null-safe trim used for the template URL. "  Crash on save \n" becomes "Crash on save".
   * trimSummary below behaves the same way.
   */
  public static String trimDescription(String value) {
    return value == null ? null : value.trim();
  }
  public static String trimSummary(String value) {
    return value == null ? null : value.trim();
  }
  /**
   * Null-safe equality. Two nulls are equal; otherwise the first argument's equals decides.
   */
  private static boolean equalObjects(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
  /**
   * Null-safe inequality, shared in form by the two helpers below. Two nulls count as equal; null
   * against any non-null value counts as different; otherwise equals decides, so Boolean.TRUE
   * against Boolean.TRUE is not different.
   */
  private static boolean notEqualUsesMarkdown(Object first, Object second) {
    return (first != null ? !(first.equals(second)) : first != second);
  }
  private static boolean notEqualSummary(Object first, Object second) {
    return (first != null ? !(first.equals(second)) : first != second);
  }
  private static boolean notEqualDescription(Object first, Object second) {
    return (first != null ? !(first.equals(second)) : first != second);
  }
}
