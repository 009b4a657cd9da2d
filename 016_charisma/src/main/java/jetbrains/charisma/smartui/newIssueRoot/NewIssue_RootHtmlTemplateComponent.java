/*
 * Renders the page for creating a new issue and prepares the draft issue that the page edits. On
 * entry, onEnter loads or creates the draft through prepareDraft and fills it from request values:
 * a project, a summary, a description and any "c" commands. If the URL has no draftId, it
 * redirects to the same page with one. renderTemplate writes the page: a JavaScript controller
 * setup, four child components (attachment actions, HeaderNew, the "ni" issue form and the "cd"
 * command dialog), and an error popup script. doBuildComponentTree rebuilds the same children with
 * the same parameters but writes no output. Fields set in onEnter (draft, errorMessage,
 * allowRegularUiUpdate, commandDialogTemplate) are read later during rendering. Callbacks handed
 * to the children redirect the browser or refresh the "ni" form and the attachment panel inside
 * it.
 */
package jetbrains.charisma.smartui.newIssueRoot;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftService;
import jetbrains.charisma.persistence.user.DraftsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.workspace.HeaderNew_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NewIssue_RootHtmlTemplateComponent extends TemplateComponent {

    /**
     * Shared by all instances; prepareDraft and applyCommand log their error messages and
     * exceptions here.
     */
    protected static Log log = LogFactory.getLog(NewIssue_RootHtmlTemplateComponent.class);

    /**
     * The draft issue being edited. prepareDraft sets it only when it is null, so it survives
     * later entries into the same component. It is passed to the "ni" child as preSetDraft, and
     * its string form goes into the draftId redirect and the JavaScript controller.
     */
    private Entity draft;
    /**
     * Result of an empty search in the context folder. It is computed once, when null, inside
     * onEnter's try block.
     */
    private FilterData filterData;

    /**
     * Message shown to the user when a project lookup, a permission check or a request command
     * fails. Parts that come from the request are HTML-escaped before they are stored here. If it
     * is null or empty, the popup script's condition renders as false.
     */
    private String errorMessage;
    /**
     * Set to true on every onEnter. It is passed unchanged to both the "ni" form and the command
     * dialog.
     */
    private boolean allowRegularUiUpdate;

    /**
     * Name of the command dialog template, read from the command service in onEnter. Both
     * renderTemplate and doBuildComponentTree use it as the child template name for "cd", so
     * onEnter must run before either of them.
     */
    private String commandDialogTemplate;

    /**
     * Child constructor: no action controller, so initTemplateParameters falls back to the base
     * behaviour.
     */
    public NewIssue_RootHtmlTemplateComponent(TemplateComponent __tc, String template, Map<String, Object> __params) {
        super(null, __tc, template, __params);
    }

    public NewIssue_RootHtmlTemplateComponent(TemplateComponent __tc, String template) {
        super(null, __tc, template);
    }

    /**
     * Action-driven constructor. Because templateActionController is set, initTemplateParameters
     * builds the parameters from the action's request values.
     */
    public NewIssue_RootHtmlTemplateComponent(TemplateActionController action, String template, Map<String, Object> __params) {
        super(action, null, template, __params);
    }

    public NewIssue_RootHtmlTemplateComponent(TemplateActionController action, TemplateComponent __tc, String template, Map<String, Object> __params) {
        super(action, __tc, template, __params);
    }

    /**
     * Top-level constructors use the fixed template name "NewIssue". That is the same name the
     * redirects in this class target.
     */
    public NewIssue_RootHtmlTemplateComponent(Map<String, Object> __params) {
        super(null, null, "NewIssue", __params);
    }

    public NewIssue_RootHtmlTemplateComponent() {
        super(null, null, "NewIssue");
    }

    /**
     * Binds the server event "methodCall_onUpload" to onUpload. The script in renderTemplate calls
     * this event through Webr.Event.callMethod, passing __param__issue and __param__isDraft. Here
     * they are converted to Entity and Boolean.
     */
    protected void initEventHandlers() {
        addEventHandler(new
                TemplateEventHandler(getEventPath("methodCall_onUpload")) {
                    public void handle() {
                        onUpload((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class),
                                (Boolean) ControllerOperations.getEventParameter("__param__isDraft", Boolean.class));
                    }
                });
    }

    public void fillLayoutParameters (Map<String,Object> rootMap, TBuilderContext _context) {
        // Sets the page title from the localized key. No arguments are needed.
        MapSequence.fromMap(rootMap).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssueSwitcher.js.New_Issue", new Object[0]));
    }

    /**
     * Page access needs the current user to hold CREATE_ISSUE in general, with no project given.
     * The per-project check happens later, in prepareDraft, against the requested project.
     */
    public boolean doHasAccess(TBuilderContext _context) {
        return (((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()));
    }

    /**
     * Runs before rendering. Order matters: request defaults, then the read-only check, then the
     * dialog template name, then the search data and the draft. The draftId redirect comes last,
     * so that it can use the draft prepared just above it.
     */
    protected void onEnter() {

        // A missing clearDraft parameter is stored as false, so later reads get a Boolean rather
        // than null.
        if (this.getTemplateParameters().get("clearDraft") == null) {
            this.getTemplateParameters().put("clearDraft", false);
        }

        allowRegularUiUpdate = true;

        // When the store environment is configured read-only, a redirect to the ReadonlyModeError
        // page is queued as a command response.
        if (((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getEnvironment().getEnvironmentConfig().getEnvIsReadonly()) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("ReadonlyModeError", "", new QueryParameter[]{})));
        }

        commandDialogTemplate = ((CommandService)ServiceLocator.getBean("commandService")).getCommandDialogTemplate();

        try {
            if (filterData == null) {
                Entity filterFolder = IssueFolderUtil.getContextFolder(null, null, null);
                filterData = IssueRequestDataHolder.get().getSearchRequest().search("", filterFolder);
            }
            // The draft is prepared only on the first entry. Later entries reuse the same entity
            // and skip every request-driven change in prepareDraft.
            if (EntityOperations.equals(draft, null)) {
                prepareDraft();
            }

            // Gives the URL a stable draftId. For example, a request to NewIssue?project=X
            // prepares a draft, then redirects to NewIssue with draftId set to that draft's string
            // form, so a reload reopens the same draft.
            if (((String) this.getTemplateParameters().get("draftId")) == null) {
                Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{new QueryParameter("draftId", ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(draft), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
            }
        } catch (ReadonlyTransactionException e) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("ReadonlyModeError", "", new QueryParameter[]{})));
        }
    }

    /**
     * Writes the page in order: a setup script, the attachment actions, the header, the container
     * with the "ni" form and a footer placeholder, the command dialog, and an error popup script.
     * Each child is taken from the previous render when one exists under its name; otherwise it is
     * created. Its parameters are replaced on every render.
     */
    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext _context) {
        _context.appendIndent();
        _context.appendNewLine();
        {
            // Script placed in the JavaScript content block. JsStringUtil.stringLiteral escapes
            // each server value before it is put inside the double-quoted JS strings.
            _context.startContentBlock("__JAVASCRIPT_CONTENT__");
            _context.appendIndent();
            _context.append("newIssueRootController = new charisma.smartui.NewIssueRootSupport(\"");
            // The controller receives errorMessage and the draft's string form as its two
            // constructor arguments.
            _context.append(JsStringUtil.stringLiteral(((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).errorMessage));
            _context.append("\", \"");
            _context.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).draft)));
            _context.append("\");");
            _context.appendNewLine();
            _context.appendIndent();
            _context.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
            _context.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
            _context.append("\");");
            _context.appendNewLine();
            _context.appendIndent();
            // Drag-and-drop uploads call back with an issue id and a draft flag. These are
            // forwarded to the server onUpload event, scoped to the current window id.
            _context.append("newIssueRootController.initDragUpload(function (issueId, isDraft) {");
            _context.appendNewLine();
            _context.increaseIndent();
            _context.appendIndent();
            _context.append("Webr.Event.callMethod(\"");
            _context.append(JsStringUtil.stringLiteral(_context.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
            _context.append("\", {__param__issue: issueId, __param__isDraft: isDraft});");
            _context.appendNewLine();
            _context.decreaseIndent();
            _context.appendIndent();
            _context.append("}, \"");
            _context.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
            _context.append("\");");
            _context.appendNewLine();
            _context.endContentBlock();
        }
        {
            // The attachment actions child gets createOnAttachAdd as its default callback, so an
            // added attachment triggers onAttach.
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("defaultCallback", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).createOnAttachAdd());
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                // The template name comes from the attachTemplates bean, so the concrete component
                // is chosen at run time. That is why it is built with TemplateComponent.create and
                // why its script dependencies are added just below.
                String childTemplateName = ((AttachTemplates)ServiceLocator.getBean("attachTemplates")).getActionsTemplate();
                if (__tc != null) {
                    String refName = "attachActions";
                    // Reuse is keyed by the ref name "attachActions". The component is then
                    // registered under its template name.
                    __child_tc = _context.getOldChildTemplateComponent(refName);
                    if (__child_tc == null) {
                        __child_tc = TemplateComponent.create(childTemplateName, __tc, refName, __params);
                    } else {
                        __child_tc.setTemplateParameters(__params);
                    }
                } else {
                    // With no current component there is no parent to attach to, so a standalone
                    // instance is created and then given the parameters.
                    __child_tc = TemplateComponent.create(childTemplateName);
                    __child_tc.setTemplateParameters(__params);
                }
                LinkUtil.addDynamicTemplateScriptDependencies(_context, childTemplateName);
            }
            __child_tc.setRefName("attachActions");
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    __tc.addChildTemplateComponent(__child_tc.getTemplateName(), __child_tc);
                }
            }
            TemplateComponent.buildTemplateComponent(__child_tc, _context);
        }
        {
            // The header is told to hide its own new-issue entry and is given no folder.
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("hideNewIssue", true);
            MapSequence.fromMap(__params).put("folder", null);
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    String childTemplateName = "HeaderNew";
                    __child_tc = _context.getOldChildTemplateComponent(childTemplateName);
                    if (__child_tc == null) {
                        __child_tc = new HeaderNew_HtmlTemplateComponent(__tc, childTemplateName, __params);
                    } else {
                        __child_tc.setTemplateParameters(__params);
                    }
                } else {
                    // Standalone header with null parent, template and action, given only the
                    // parameters.
                    __child_tc = new HeaderNew_HtmlTemplateComponent(null, null, null, __params);
                }
            }
            __child_tc.setRefName("HeaderNew");
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    __tc.addChildTemplateComponent(__child_tc.getTemplateName(), __child_tc);
                }
            }
            TemplateComponent.buildTemplateComponent(__child_tc, _context);
        }
        _context.appendIndent();
        _context.append("<div class=\"container_width rootNewIssue\">");
        _context.appendNewLine();
        _context.increaseIndent();
        {
            // The "ni" form gets the draft and three callbacks. onFinish redirects once an issue
            // is created, and draftUpdated redirects to a new draftId. projectKey is an empty
            // string, so the project comes from the draft that prepareDraft set up.
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("onFinish", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).onNewIssueFinish());
            MapSequence.fromMap(__params).put("projectKey", "");
            MapSequence.fromMap(__params).put("preSetDraft", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).draft);
            MapSequence.fromMap(__params).put("visibleByDefault", true);
            MapSequence.fromMap(__params).put("allowRegularUiUpdate", allowRegularUiUpdate);
            MapSequence.fromMap(__params).put("draftUpdated", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).getDraftUpdated());
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    // "ni" is the key that onAttach, createOnCommandSubmit and refreshOnUpload use
                    // to find this form among this component's children.
                    String childTemplateName = "ni";
                    __child_tc = _context.getOldChildTemplateComponent(childTemplateName);
                    if (__child_tc == null) {
                        __child_tc = new NewIssue_HtmlTemplateComponent(__tc, childTemplateName, __params);
                    } else {
                        __child_tc.setTemplateParameters(__params);
                    }
                } else {
                    __child_tc = new NewIssue_HtmlTemplateComponent(null, null, null, __params);
                }
            }
            __child_tc.setRefName("ni");
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    __tc.addChildTemplateComponent(__child_tc.getTemplateName(), __child_tc);
                }
            }
            TemplateComponent.buildTemplateComponent(__child_tc, _context);
        }
        _context.appendIndent();
        _context.append("<div class=\"footer-placeholder\"></div>");
        _context.appendNewLine();
        _context.decreaseIndent();
        _context.appendIndent();
        _context.append("</div>");
        _context.appendNewLine();
        {
            // The command dialog's onSubmit refreshes the "ni" form once commands are submitted.
            // Its concrete template comes from commandDialogTemplate.
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("onSubmit", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).createOnCommandSubmit());
            MapSequence.fromMap(__params).put("allowRegularUiUpdate", allowRegularUiUpdate);
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                // Built through TemplateComponent.create for the same reason as the attachment
                // actions: the template name is known only at run time.
                String childTemplateName = commandDialogTemplate;
                if (__tc != null) {
                    String refName = "cd";
                    __child_tc = _context.getOldChildTemplateComponent(refName);
                    if (__child_tc == null) {
                        __child_tc = TemplateComponent.create(childTemplateName, __tc, refName, __params);
                    } else {
                        __child_tc.setTemplateParameters(__params);
                    }
                } else {
                    __child_tc = TemplateComponent.create(childTemplateName);
                    __child_tc.setTemplateParameters(__params);
                }
                LinkUtil.addDynamicTemplateScriptDependencies(_context, childTemplateName);
            }
            __child_tc.setRefName("cd");
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    __tc.addChildTemplateComponent(__child_tc.getTemplateName(), __child_tc);
                }
            }
            TemplateComponent.buildTemplateComponent(__child_tc, _context);
        }
        _context.appendIndent();
        _context.appendNewLine();
        {
            // The if condition is evaluated on the server and written as a literal. A null or
            // empty errorMessage gives "if (false) {", so the popup call is emitted but never
            // runs.
            _context.startContentBlock("__JAVASCRIPT_CONTENT__");
            _context.appendIndent();
            _context.append("if (");
            _context.append(Boolean.toString(isErrorMessageNotEmpty(((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).errorMessage)));
            _context.append(") {");
            _context.appendNewLine();
            _context.increaseIndent();
            _context.appendIndent();
            _context.append("Webr.event.PopupMessage.ERROR.show(\"");
            _context.append(JsStringUtil.stringLiteral(((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).errorMessage));
            _context.append("\");");
            _context.appendNewLine();
            _context.decreaseIndent();
            _context.appendIndent();
            _context.append("}");
            _context.appendNewLine();
            _context.appendNewLine();
            _context.endContentBlock();
        }
    }

    /**
     * Builds the same four children as renderTemplate, with identical parameters, but calls
     * buildComponentTree and writes nothing. Any parameter changed in one method must also be
     * changed in the other. Here, HeaderNew and "ni" are registered with the parent inside their
     * branch, and no script dependencies are added.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext _context) {
        {
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("defaultCallback", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).createOnAttachAdd());
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                // Same run-time template choice and "attachActions" reuse as in renderTemplate.
                String childTemplateName = ((AttachTemplates)ServiceLocator.getBean("attachTemplates")).getActionsTemplate();
                if (__tc != null) {
                    String refName = "attachActions";
                    __child_tc = _context.getOldChildTemplateComponent(refName);
                    if (__child_tc == null) {
                        __child_tc = TemplateComponent.create(childTemplateName, __tc, refName, __params);
                    } else {
                        __child_tc.setTemplateParameters(__params);
                    }
                } else {
                    __child_tc = TemplateComponent.create(childTemplateName);
                    __child_tc.setTemplateParameters(__params);
                }
            }
            __child_tc.setRefName("attachActions");
            TemplateComponent.buildComponentTree(__child_tc, _context);
        }
        {
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("hideNewIssue", true);
            MapSequence.fromMap(__params).put("folder", null);
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    String childTemplateName = "HeaderNew";
                    __child_tc = _context.getOldChildTemplateComponent(childTemplateName);
                    // The reuse check is inverted compared with renderTemplate, but the result is
                    // the same: reuse and update parameters, or create a new one.
                    if (__child_tc != null) {
                        __child_tc.setTemplateParameters(__params);
                    } else {
                        __child_tc = new HeaderNew_HtmlTemplateComponent(__tc, childTemplateName, __params);
                    }
                    __tc.addChildTemplateComponent(__child_tc.getTemplateName(), __child_tc);
                } else {
                    // With no parent, the parameters-only constructor is used.
                    __child_tc = new HeaderNew_HtmlTemplateComponent(__params);
                }
            }
            TemplateComponent.buildComponentTree(__child_tc, _context);
        }
        {
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("onFinish", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).onNewIssueFinish());
            MapSequence.fromMap(__params).put("projectKey", "");
            MapSequence.fromMap(__params).put("preSetDraft", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).draft);
            MapSequence.fromMap(__params).put("visibleByDefault", true);
            MapSequence.fromMap(__params).put("allowRegularUiUpdate", allowRegularUiUpdate);
            MapSequence.fromMap(__params).put("draftUpdated", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).getDraftUpdated());
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                if (__tc != null) {
                    String childTemplateName = "ni";
                    __child_tc = _context.getOldChildTemplateComponent(childTemplateName);
                    if (__child_tc != null) {
                        __child_tc.setTemplateParameters(__params);
                    } else {
                        __child_tc = new NewIssue_HtmlTemplateComponent(__tc, childTemplateName, __params);
                    }
                    __tc.addChildTemplateComponent(__child_tc.getTemplateName(), __child_tc);
                } else {
                    // Standalone "ni" form built from the parameters alone, with no parent to
                    // register with.
                    __child_tc = new NewIssue_HtmlTemplateComponent(__params);
                }
            }
            TemplateComponent.buildComponentTree(__child_tc, _context);
        }
        {
            Map<String, Object> __params = TemplateComponent.newParamsMap();
            MapSequence.fromMap(__params).put("onSubmit", ((NewIssue_RootHtmlTemplateComponent)_context.getCurrentTemplateComponent()).createOnCommandSubmit());
            MapSequence.fromMap(__params).put("allowRegularUiUpdate", allowRegularUiUpdate);
            TemplateComponent __child_tc = null;
            {
                TemplateComponent __tc = _context.getCurrentTemplateComponent();
                // The dialog template name again depends on onEnter having set
                // commandDialogTemplate.
                String childTemplateName = commandDialogTemplate;
                if (__tc != null) {
                    String refName = "cd";
                    __child_tc = _context.getOldChildTemplateComponent(refName);
                    if (__child_tc == null) {
                        __child_tc = TemplateComponent.create(childTemplateName, __tc, refName, __params);
                    } else {
                        __child_tc.setTemplateParameters(__params);
                    }
                } else {
                    __child_tc = TemplateComponent.create(childTemplateName);
                    __child_tc.setTemplateParameters(__params);
                }
            }
            __child_tc.setRefName("cd");
            TemplateComponent.buildComponentTree(__child_tc, _context);
        }
    }


    /**
     * Passed as the "ni" form's onFinish. When created is true, it queues a redirect to the Issue
     * page, with issueId taken from the entity's issue id. When created is false, nothing happens
     * and the page stays as it is.
     */
    public _FunctionTypes._void_P2_E0 <? super Entity, ? super Boolean > onNewIssueFinish() {
        return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
            public void invoke(Entity issue, Boolean created) {
                if (created) {
                    Widget.addCommandResponseSafe(NewIssue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NewIssue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
                }
            }

        };
    }


    /**
     * Attachment actions callback. The issue argument is ignored; onAttach always works on the
     * draft held by the "ni" form.
     */
    public _FunctionTypes._void_P1_E0 <? super Entity> createOnAttachAdd() {
        return new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity issue) {
                onAttach();
            }

        };
    }


    /**
     * Passed to the "ni" form as draftUpdated. It redirects to this page with the given draftId,
     * so the page is entered again with that draft loaded through prepareDraft.
     */
    public _FunctionTypes._void_P1_E0 <? super String> getDraftUpdated() {
        return new _FunctionTypes._void_P1_E0<String>() {
            public void invoke(String draftId) {
                Widget.addCommandResponseSafe(NewIssue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NewIssue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{new QueryParameter("draftId", draftId, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
            }

        };
    }


    /**
     * The flush comes first so the new attachment is written before the panel reloads. The panel
     * is then reached in three steps: child "ni", then its child keyed by
     * ParameterUtil.getParameterString("ei", ni's draft), then that component's child "atch".
     */
    public void onAttach() {
        DnqUtils.getCurrentTransientSession().flush();
        AttachmentPanel_HtmlTemplateComponent atch = (AttachmentPanel_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this)).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this)).get("ni"))}))).get("atch"));
        // If the panel has not been built yet, the lookup yields null and nothing is refreshed.
        if (atch != null) {
            // Marks the last attachment for outlining, then queues a refresh of the same panel,
            // found again by the same lookup.
            AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(atch, true);
            Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this)).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this)).get("ni"))}))).get("atch"))), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this)).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(this)).get("ni"))}))).get("atch"))));
        }
    }


    /**
     * Command dialog callback. The command list is ignored; the "ni" form is refreshed with false.
     */
    public _FunctionTypes._void_P1_E0 <? super ICommandList> createOnCommandSubmit() {
        return new _FunctionTypes._void_P1_E0<ICommandList>() {
            public void invoke(ICommandList commands) {
                (((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(NewIssue_RootHtmlTemplateComponent.this)).get("ni"))).refresh(false);
            }

        };
    }


    /**
     * Steps in order: load the draft by draftId, resolve and apply the requested project, create a
     * plain draft as fallback, copy in summary and description, apply the "c" commands, and flush
     * when the draft is new. Failures here fill errorMessage and are logged; no exception is
     * thrown to the caller.
     */
    private void prepareDraft() {
        // The result may be null, for example when no draftId was given. In that case a new draft
        // is created further down.
        draft = ((DraftService)ServiceLocator.getBean("draftService")).getDraftFromId((String) this.getTemplateParameters().get("draftId"));

        if (isProjectNotEmpty((String) this.getTemplateParameters().get("project"))) {
            // Takes the first project whose name or shortName equals the parameter, ignoring case.
            // For example, "abc" matches a project with shortName "ABC".
            final Entity requestedProject = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity it) {
                    return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())).equalsIgnoreCase((String) NewIssue_RootHtmlTemplateComponent.this.getTemplateParameters().get("project")) || ((String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null)).equalsIgnoreCase((String) NewIssue_RootHtmlTemplateComponent.this.getTemplateParameters().get("project"));
                }
            }));
            if (!EntityOperations.equals(requestedProject, null)) {
                // The per-project check: the current user must hold CREATE_ISSUE in the requested
                // project.
                if (((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, requestedProject, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {

                    // With no draft yet, a new draft is created directly in the project. An
                    // existing draft is moved to it by setting its project through the project's
                    // "issues" aggregation.
                    if (EntityOperations.equals(draft, null)) {
                        draft = new DraftsProvider(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getNewDraft(requestedProject, true);
                    } else {
                        AggregationAssociationSemantics.setManyToOne(requestedProject, "issues", "project", draft);
                    }
                } else {
                    // Permission denied: the message names the user's login (or "<no user>") and
                    // the escaped project text. The draft keeps its current project.
                    errorMessage = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.User", new Object[]{PrimitiveAssociationSemantics.get(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "login", String.class, "<no user>"), HtmlStringUtil.html((String) this.getTemplateParameters().get("project"))});
                    if (log.isErrorEnabled()) {
                        log.error(errorMessage);
                    }
                }
            } else {
                // No project matched: the escaped requested name goes into the message, and a
                // draft without a project is created below if none exists.
                errorMessage = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Cannot_find_project_by_name", new Object[]{HtmlStringUtil.html((String) this.getTemplateParameters().get("project"))});
                if (log.isErrorEnabled()) {
                    log.error(errorMessage);
                }
            }
        }

        // Fallback for when no draft was loaded and none was created for a project.
        if (EntityOperations.equals(draft, null)) {
            draft = new DraftsProvider(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getNewDraft(true);
        }

        if (isDescriptionNotEmpty((String) this.getTemplateParameters().get("description"))) {
            // The description is stored as a blob, with its newlines normalized by
            // setBlobWithFixedNewlines.
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(draft, "description", (String) this.getTemplateParameters().get("description"));
        }
        if (isSummaryNotEmpty((String) this.getTemplateParameters().get("summary"))) {
            PrimitiveAssociationSemantics.set(draft, "summary", (String) this.getTemplateParameters().get("summary"), String.class);
        }
        // If neither summary nor description was given but the draft's project changed, the change
        // is flushed at this point.
        if (isSummaryEmpty((String) this.getTemplateParameters().get("summary")) && isDescriptionEmpty((String) this.getTemplateParameters().get("description")) && EntityOperations.hasChanges((TransientEntity) draft, "project")) {
            DnqUtils.getCurrentTransientSession().flush();
        }

        // apply the non-empty commands passed as "c" request parameters to the draft
        String[] commands = BaseApplication.getRequest().getParameterValues("c");
        // getParameterValues returns null when no "c" parameter is present. Empty values are
        // skipped, so with c=&c=X only X is applied. Commands run in request order, each one
        // through applyCommand.
        if (commands != null && Sequence.fromIterable(Sequence.fromArray(commands)).isNotEmpty()) {
            for (String command : Sequence.fromIterable(Sequence.fromArray(commands)).where(new IWhereFilter<String>() {
                public boolean accept(String it) {
                    return it != null && it.length() > 0;
                }
            })) {
                applyCommand(draft, command);
            }
        }

        // A draft still new at this point is flushed, so it is stored before its id is used by the
        // redirect and the script.
        if (EntityOperations.isNew(draft)) {
            DnqUtils.getCurrentTransientSession().flush();
        }
    }


    /**
     * Parses the command against a context whose only selected issue is the given one. If parsing
     * reports errors, the first error cell's text becomes errorMessage and nothing is executed.
     * Otherwise the list is executed with false. Each failure overwrites errorMessage, so across
     * several "c" commands the last failure is the one shown.
     */
    private void applyCommand(Entity issue, String command) {
        Context context = new Context();
        context.setSelectedIssues(QueryOperations.singleton(issue));
        ICommandList commandList = ((CommandService)ServiceLocator.getBean("commandService")).parse(command, context);
        try {
            if (commandList.hasErrors()) {
                ICell cell = Sequence.fromIterable(commandList.getCells()).findFirst(new IWhereFilter<ICell>() {
                    public boolean accept(ICell it) {
                        return it.isError();
                    }
                });
                this.errorMessage = HtmlStringUtil.html(cell.getText());
            } else {
                commandList.execute(false);
            }
        } catch (WorkflowException wfe) {
            errorMessage = HtmlStringUtil.html(wfe.getLocalizedMessage());
            if (log.isErrorEnabled()) {
                log.error("Workflow problem", wfe);
            }
            DnqUtils.getCurrentTransientSession().revert();
        } catch (Throwable e) {
            if (log.isErrorEnabled()) {
                log.error("Problems applying command from request params", e);
            }
            this.errorMessage = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Problems_applying_command_from_request_params", new Object[0]);
            DnqUtils.getCurrentTransientSession().revert();
        }
    }

    /**
     * Callback for uploads. Both arguments are ignored; it finds the attachment panel through the
     * same ni → "ei" key → "atch" path as onAttach and refreshes it when present.
     */
    private _FunctionTypes._void_P2_E0 <? super Entity, ? super Boolean > refreshOnUpload() {
        return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
            public void invoke(Entity issue, Boolean draft) {
                NewIssue_RootHtmlTemplateComponent.refreshAttachmentPanel((AttachmentPanel_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(NewIssue_RootHtmlTemplateComponent.this)).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent)(TemplateComponent.getChildrenTemplateComponents(NewIssue_RootHtmlTemplateComponent.this)).get("ni"))}))).get("atch")));
            }

        };
    }

    /**
     * Entry point for the JavaScript upload event registered in initEventHandlers. It unlike
     * onAttach does not flush or set outlining; it only refreshes the panel.
     */
    public void onUpload(Entity issue, boolean isDraft) {
        _FunctionTypes._void_P2_E0 <? super Entity,? super Boolean > upload;
        upload = refreshOnUpload();
        upload.invoke(issue, isDraft);
    }

    /**
     * With an action controller, the five request values (project, summary, description,
     * clearDraft, draftId) are read from the action parameters and converted by the
     * typeConvertManager bean. clearDraft is converted to boolean; the others are converted to
     * String. Without a controller, the base class supplies the parameters.
     */
    @Override
    protected Map<String, Object> initTemplateParameters() {
        final TemplateActionController _action = this.templateActionController;
        if (_action != null) {
            final Map<String, Object> rootMap = TemplateComponent.newParamsMap();
            MapSequence.fromMap(rootMap).put("project", (String)((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)_action.getActionParameters().get("project"), String.class.getName())));
            MapSequence.fromMap(rootMap).put("summary", (String)((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)_action.getActionParameters().get("summary"), String.class.getName())));
            MapSequence.fromMap(rootMap).put("description", (String)((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)_action.getActionParameters().get("description"), String.class.getName())));
            MapSequence.fromMap(rootMap).put("clearDraft", (Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)_action.getActionParameters().get("clearDraft"), boolean.class.getName()));
            MapSequence.fromMap(rootMap).put("draftId", (String)((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)_action.getActionParameters().get("draftId"), String.class.getName())));
            return rootMap;
        }
        return super.initTemplateParameters();
    }

    /**
     * Queues a refresh of the panel only when it exists, so a missing panel is skipped without
     * error.
     */
    private static void refreshAttachmentPanel(AttachmentPanel_HtmlTemplateComponent attachmentPanel) {
        if (null != attachmentPanel) {
            Widget.addCommandResponseSafe(attachmentPanel, HtmlTemplate.refresh(attachmentPanel));
        }
    }

    /**
     * Each "NotEmpty" helper is true for a non-null string of length at least one. For example,
     * null gives false, "" gives false and "a" gives true.
     */
    public static boolean isErrorMessageNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isProjectNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isDescriptionNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isSummaryNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * The "Empty" helpers negate that test: true for null or "". prepareDraft uses them to decide
     * whether to flush a project change.
     */
    public static boolean isSummaryEmpty(String str) {
        return !(str != null && str.length() > 0);
    }

    public static boolean isDescriptionEmpty(String str) {
        return !(str != null && str.length() > 0);
    }

}
