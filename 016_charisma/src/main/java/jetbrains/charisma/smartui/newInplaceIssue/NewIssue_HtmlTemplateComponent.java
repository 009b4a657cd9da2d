/*
 * Renders and drives a pane for composing a new issue from a draft entity, and turns that draft
 * into a real issue on submit. onEnter fills in default template parameters and shows the pane at
 * once when visibleByDefault is set. Showing the pane goes through getDraft, which creates a draft
 * when none is usable, and then loads the pane. Before each render, the handler caches the draft's
 * accessible custom fields and the mandatory ones among them, and closures handed to the children
 * read those caches. renderTemplate and doBuildComponentTree create or reuse the same children
 * under keys built from a short name and the draft, and the callbacks later find those children by
 * the same keys to queue refreshes. The edit-finish callback checks rights and the summary,
 * reports the draft, and sets draft to null so that the next show builds a new one.
 */
package jetbrains.charisma.smartui.newInplaceIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftFlushException;
import jetbrains.charisma.persistence.user.DraftService;
import jetbrains.charisma.persistence.user.DraftsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueBoardsList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueSubcontent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueVotersList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueWatchersList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.VerticalProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.VotersTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.DraftOptions_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssueText_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.IssuePreview_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.IssueSubmitButton_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.ring.RingUrls;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Reads these template parameters: visibleByDefault, allowRegularUiUpdate, preSetDraft,
 * projectKey, draftUpdated and onFinish. onEnter defaults the first two to false. onFinish is
 * invoked without a null check, so a caller that lets the user finish editing must supply it.
 */
public class NewIssue_HtmlTemplateComponent extends TemplateComponent {

    protected static Log log = LogFactory.getLog(NewIssue_HtmlTemplateComponent.class);
    /**
     * A tri-state flag. It is null until show or hide first runs, then true or false. isVisible
     * reads null as false. setVisible reads null as "never shown", so the first call always goes
     * through show or hide.
     */
    private Boolean visible;

    /**
     * The draft that every child is bound to. Child lookups compute their key from the value this
     * field holds at lookup time. It is set to null after a successful submit, and getDraft
     * recreates it when it is null or removed.
     */
    private Entity draft;
    /**
     * Recomputed for the current user before each render. Both renderTemplate and
     * doBuildComponentTree build the commands toolbar only when it is true.
     */
    private boolean hasAccessToCommands;
    /**
     * The draft's accessible custom fields, cached. fieldsGetter returns this field as it is at
     * call time, so whenever it is reassigned, children that call the getter see the new list.
     */
    private List<Entity> projectFields;
    /**
     * The subset of projectFields that must be filled before submit. computeMandatoryFields reads
     * projectFields, so every place that recomputes the fields reassigns projectFields first and
     * this field second.
     */
    private Set<Entity> mandatoryFields;

    /**
     * The constructors differ only in which of action controller and parent component they pass
     * on. The two that take no name use the template name "NewIssue".
     */
    public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, name, templateParameters);
    }

    public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
        super(null, parentTemplateComponent, name);
    }

    public NewIssue_HtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> templateParameters) {
        super(actionController, null, name, templateParameters);
    }

    public NewIssue_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
        super(actionController, parentTemplateComponent, name, templateParameters);
    }

    public NewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "NewIssue", templateParameters);
    }

    public NewIssue_HtmlTemplateComponent() {
        super(null, null, "NewIssue");
    }

    /**
     * Installs two handlers: the before-render hook that refreshes the cached user and field
     * state, and the "methodCall_login" event that the script emitted by isAccessible fires.
     */
    @Override
    protected void initEventHandlers() {
        this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                // The current-user bean is fetched twice: once for the persistent User wrapper and
                // once as the argument of hasAccessToCommands.
                hasAccessToCommands = ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasAccessToCommands(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
                // Reads the field directly instead of calling getDraft. Rendering therefore relies
                // on draft having been set beforehand, by show, append$Draft, preSetDraft or
                // set$Draft.
                Entity issue = draft;
                projectFields = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).toListSequence();
                // Must follow the projectFields assignment above, because computeMandatoryFields
                // filters that list.
                mandatoryFields = computeMandatoryFields();
            }
        };
        // The script built in isAccessible posts to this event path, sending __param__returnTo set
        // to the browser's current location.
        this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_login")) {
            public void handle() {
                // The parameter arrives as a String, and login passes it straight to the
                // authentication manager's logout.
                login((String)ControllerOperations.getEventParameter("__param__returnTo", String.class));
            }
        });
    }

    /**
     * A fluent setter: it stores the draft and returns this component, so the call can be chained
     * when the component is built.
     */
    public NewIssue_HtmlTemplateComponent append$Draft(Entity draft) {
        this.draft = draft;
        return this;
    }

    @Override
    protected void onEnter() {
        // Defaults are written into the parameter map itself. Rendering unboxes these values with
        // (Boolean) casts, and unboxing a missing (null) value would throw a NullPointerException.
        if (this.getTemplateParameters().get("visibleByDefault") == null) {
            this.getTemplateParameters().put("visibleByDefault", false);
        }
        if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
            this.getTemplateParameters().put("allowRegularUiUpdate", false);
        }
        // A non-null preSetDraft replaces any draft already held, so the pane edits the caller's
        // draft instead of creating one.
        if (!EntityOperations.equals((Entity)this.getTemplateParameters().get("preSetDraft"), null)) {
            this.draft = (Entity)this.getTemplateParameters().get("preSetDraft");
        }

        // The pane is not loaded until it is shown: what it holds needs the draft, which show()
        // creates through getDraft() before it loads the pane. A pane visible by default is shown
        // on entry.
        this.setHidden(true);
        // setVisible(true) runs on entry here while visible is still null, so it takes the show
        // path: it creates the draft, loads the pane and sends the create-button script.
        if ((Boolean)this.getTemplateParameters().get("visibleByDefault")) {
            this.setVisible(true);
        }
    }

    @Override
    protected void renderTemplate(Map<String, Object> templateContext, TBuilderContext builderContext) {
        // The pane's element id. It becomes the refresh element id so that refreshes of this
        // component target the outer div. When tryRenderHidden returns true, the method stops
        // here, and no child is created or rendered in that pass.
        String debugWidgetName = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane")});
        this.setRefreshElementId(debugWidgetName);
        if (this.tryRenderHidden(templateContext, builderContext, debugWidgetName)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        // The ref path of "newIssuePane" is written into the cn attribute. show later finds the
        // widget by that same name in order to make it visible on the client.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssuePane"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane")})));
        builderContext.append("\"");
        builderContext.append(" class=\"newIssue fsi-layout container_padding\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // The getters passed here are closures over this component's caches. The subcontent child
        // reads fields and mandatory flags through them and never holds its own copy.
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        templateParameters.put("onProjectChange", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectChanged());
        templateParameters.put("newIssue", true);
        templateParameters.put("onFlipProperties", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onFlipProperties());
        templateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters.put("fieldsGetter", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).fieldsGetter());
        templateParameters.put("mandatoryFieldsGetter", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mandatoryFieldsGetter());

        TemplateComponent templateComponent;
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        // Reuses the child from the previous pass when one exists under this refPath and only
        // swaps its parameters. Otherwise a new child is created under that name. Every child
        // below follows the same pattern.
        if (parentComponent != null) {
            String refPath = ParameterUtil.getParameterString("s", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
            templateComponent = builderContext.getOldChildTemplateComponent(refPath);
            if (templateComponent == null) {
                templateComponent = new IssueSubcontent_HtmlTemplateComponent(parentComponent, refPath, templateParameters);
            } else {
                templateComponent.setTemplateParameters(templateParameters);
            }
        } else {
            // With no current component, the child is built standalone, with no name, and is never
            // registered as a child. Callbacks that look children up by key would then not find
            // it.
            templateComponent = new IssueSubcontent_HtmlTemplateComponent(null, null, null, templateParameters);
        }
        // getOnDraftReset, refresh and refreshProperties find this child under the key built from
        // "s" and the draft.
        templateComponent.setRefName("s");
        templateComponent.setCallParam(((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
        TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.append("<div class=\"center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // The commands toolbar is emitted only when the before-render check found the current user
        // may use commands. The "t" child is therefore absent otherwise.
        if (((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasAccessToCommands) {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandToolbar"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandToolbar")})));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-toolbar\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();

            Map<String, Object> templateParameters1 = TemplateComponent.newParamsMap();
            // The applicable actions are computed for a one-element collection that holds only the
            // draft.
            templateParameters1.put("actions", ((IssueActionsProviders)ServiceLocator.getBean("actionProviders")).getApplicableActions(QueryOperations.singleton(((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft)));
            // tagsChanged refreshes both tags panels when the toolbar changes the draft's tags.
            templateParameters1.put("tagsChanged", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).tagsChanged());
            templateParameters1.put("newIssue", true);
            templateParameters1.put("singleIssue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);

            TemplateComponent templateComponent1;
            TemplateComponent parentComponent1 = builderContext.getCurrentTemplateComponent();
            if (parentComponent1 != null) {
                String refPath1 = ParameterUtil.getParameterString("t", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
                templateComponent1 = builderContext.getOldChildTemplateComponent(refPath1);
                if (templateComponent1 == null) {
                    templateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(parentComponent1, refPath1, templateParameters1);
                } else {
                    templateComponent1.setTemplateParameters(templateParameters1);
                }
            } else {
                templateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(null, null, null, templateParameters1);
            }
            templateComponent1.setRefName("t");
            templateComponent1.setCallParam(((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
            }
            TemplateComponent.buildTemplateComponent(templateComponent1, builderContext);

            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();

        }

        // The draft-options child is always built. Its onDraftReset callback swaps the draft and
        // refreshes the other children.
        Map<String, Object> templateParameters1 = TemplateComponent.newParamsMap();
        templateParameters1.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        templateParameters1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters1.put("onDraftReset", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnDraftReset());

        TemplateComponent templateComponent11;
        TemplateComponent parentComponent11 = builderContext.getCurrentTemplateComponent();
        if (parentComponent11 != null) {
            String refPath11 = ParameterUtil.getParameterString("cd", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
            templateComponent11 = builderContext.getOldChildTemplateComponent(refPath11);
            if (templateComponent11 == null) {
                templateComponent11 = new DraftOptions_HtmlTemplateComponent(parentComponent11, refPath11, templateParameters1);
            } else {
                templateComponent11.setTemplateParameters(templateParameters1);
            }
        } else {
            templateComponent11 = new DraftOptions_HtmlTemplateComponent(null, null, null, templateParameters1);
        }
        templateComponent11.setRefName("cd");
        templateComponent11.setCallParam(((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent11 != null) {
            currentTemplateComponent11.addChildTemplateComponent(templateComponent11.getTemplateName(), templateComponent11);
        }
        TemplateComponent.buildTemplateComponent(templateComponent11, builderContext);

        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // The "tp" tags panel is built only when allowRegularUiUpdate is false. With that
        // parameter true, there is no "tp" child for tagsChanged or refresh to find.
        if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
            Map<String, Object> templateParameters2 = TemplateComponent.newParamsMap();
            templateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
            templateParameters2.put("folder", ((UserProfileService)ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getFilterFolder());
            // When a tag is removed from this panel, the draft-options child is refreshed.
            templateParameters2.put("tagRemoved", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
            templateParameters2.put("css", "tag-list_fsi" + ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") ? " tag-list_fsi_inplace" : ""));

            TemplateComponent templateComponent2;
            TemplateComponent parentComponent2 = builderContext.getCurrentTemplateComponent();
            if (parentComponent2 != null) {
                String refPath2 = ParameterUtil.getParameterString("tp", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
                templateComponent2 = builderContext.getOldChildTemplateComponent(refPath2);
                if (templateComponent2 == null) {
                    templateComponent2 = new TagsPanel_HtmlTemplateComponent(parentComponent2, refPath2, templateParameters2);
                } else {
                    templateComponent2.setTemplateParameters(templateParameters2);
                }
            } else {
                templateComponent2 = new TagsPanel_HtmlTemplateComponent(null, null, null, templateParameters2);
            }
            templateComponent2.setRefName("tp");
            templateComponent2.setCallParam(((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
                currentTemplateComponent2.addChildTemplateComponent(templateComponent2.getTemplateName(), templateComponent2);
            }
            TemplateComponent.buildTemplateComponent(templateComponent2, builderContext);

        }

        builderContext.appendIndent();
        builderContext.append("<div class=\"newIssueContainer\">");
        // The editor child sits inside the newIssueContainer div. That div gets no newline or
        // indent, so its closing tag directly follows the editor's output.
        Map<String, Object> templateParameters2 = TemplateComponent.newParamsMap();
        templateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        // The edit-finish callback handles both submit (true) and cancel (false); see
        // createOnEditFinish.
        templateParameters2.put("onEditFinish", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnEditFinish());
        templateParameters2.put("isNew", true);
        templateParameters2.put("refreshProperties", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshProperties());
        templateParameters2.put("visibleByDefault", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault"));
        templateParameters2.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters2.put("refreshDraftMessage", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
        // This component's own draftUpdated parameter is passed on unchanged as onDraftUpdated. It
        // is null if the caller did not supply one.
        templateParameters2.put("onDraftUpdated", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draftUpdated"));
        // A supplier that returns a message naming one mandatory field still left empty, or null
        // when no mandatory field is left empty.
        templateParameters2.put("mandatoryFieldError", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mandatoryFieldError());

        TemplateComponent templateComponent3;
        TemplateComponent parentComponent3 = builderContext.getCurrentTemplateComponent();
        if (parentComponent3 != null) {
            String refPath3 = ParameterUtil.getParameterString("ei", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
            templateComponent3 = builderContext.getOldChildTemplateComponent(refPath3);
            if (templateComponent3 == null) {
                templateComponent3 = new EditIssue_HtmlTemplateComponent(parentComponent3, refPath3, templateParameters2);
            } else {
                templateComponent3.setTemplateParameters(templateParameters2);
            }
        } else {
            templateComponent3 = new EditIssue_HtmlTemplateComponent(null, null, null, templateParameters2);
        }
        templateComponent3.setRefName("ei");
        templateComponent3.setCallParam(((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(templateComponent3.getTemplateName(), templateComponent3);
        }
        TemplateComponent.buildTemplateComponent(templateComponent3, builderContext);

        // The four closing tags close, in order: newIssueContainer, the plain div, the center div,
        // and the pane div. The toolbar div opens and closes inside its own branch.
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

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

    }

    /**
     * Builds the same child tree as renderTemplate, with the same keys, parameters and conditions,
     * but emits no markup. A child added to or removed from one method must be changed in the
     * other too, or the callbacks' lookups will not match.
     */
    @Override
    protected void doBuildComponentTree(Map<String, Object> templateContext, TBuilderContext builderContext) {
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        templateParameters.put("onProjectChange", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectChanged());
        templateParameters.put("newIssue", true);
        templateParameters.put("onFlipProperties", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onFlipProperties());
        templateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters.put("fieldsGetter", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).fieldsGetter());
        templateParameters.put("mandatoryFieldsGetter", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mandatoryFieldsGetter());

        TemplateComponent templateComponent;
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if (parentComponent != null) {

            String refPath = ParameterUtil.getParameterString("s", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
            TemplateComponent prev = builderContext.getOldChildTemplateComponent(refPath);
            if (prev != null) {
                prev.setTemplateParameters(templateParameters);
                templateComponent = prev;
            } else {
                templateComponent = new IssueSubcontent_HtmlTemplateComponent(parentComponent, refPath, templateParameters);
            }
            parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);

        } else {
            // Unlike in renderTemplate, a standalone child here is built with the one-argument
            // constructor and gets no ref name or call parameter.
            templateComponent = new IssueSubcontent_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(templateComponent, builderContext);
        // The same hasAccessToCommands condition as in rendering, so the toolbar child exists in
        // the tree only when it is rendered.
        if (((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasAccessToCommands) {
            Map<String, Object> templateParameters1 = TemplateComponent.newParamsMap();
            templateParameters1.put("actions", ((IssueActionsProviders)ServiceLocator.getBean("actionProviders")).getApplicableActions(QueryOperations.singleton(((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft)));
            templateParameters1.put("tagsChanged", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).tagsChanged());
            templateParameters1.put("newIssue", true);
            templateParameters1.put("singleIssue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);

            TemplateComponent templateComponent1;
            TemplateComponent parentComponent1 = builderContext.getCurrentTemplateComponent();
            if (parentComponent1 != null) {

                String refPath1 = ParameterUtil.getParameterString("t", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
                TemplateComponent prev1 = builderContext.getOldChildTemplateComponent(refPath1);
                if (prev1 != null) {
                    prev1.setTemplateParameters(templateParameters1);
                    templateComponent1 = prev1;
                } else {
                    templateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(parentComponent1, refPath1, templateParameters1);
                }
                parentComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);

            } else {
                templateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(templateParameters1);
            }
            TemplateComponent.buildComponentTree(templateComponent1, builderContext);

        }


        Map<String, Object> templateParameters11 = TemplateComponent.newParamsMap();
        templateParameters11.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        templateParameters11.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters11.put("onDraftReset", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnDraftReset());

        TemplateComponent templateComponent11;
        TemplateComponent parentComponent11 = builderContext.getCurrentTemplateComponent();
        if (parentComponent11 != null) {

            String refPath11 = ParameterUtil.getParameterString("cd", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
            TemplateComponent prev11 = builderContext.getOldChildTemplateComponent(refPath11);
            if (prev11 != null) {
                prev11.setTemplateParameters(templateParameters11);
                templateComponent11 = prev11;
            } else {
                templateComponent11 = new DraftOptions_HtmlTemplateComponent(parentComponent11, refPath11, templateParameters11);
            }
            parentComponent11.addChildTemplateComponent(templateComponent11.getTemplateName(), templateComponent11);

        } else {
            templateComponent11 = new DraftOptions_HtmlTemplateComponent(templateParameters11);
        }
        TemplateComponent.buildComponentTree(templateComponent11, builderContext);

        // The tags-panel branch mirrors the rendering condition: the panel exists only when
        // allowRegularUiUpdate is false.
        if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
            Map<String, Object> templateParameters2 = TemplateComponent.newParamsMap();
            templateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
            templateParameters2.put("folder", ((UserProfileService)ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getFilterFolder());
            templateParameters2.put("tagRemoved", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
            templateParameters2.put("css", "tag-list_fsi" + ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") ? " tag-list_fsi_inplace" : ""));

            TemplateComponent templateComponent2;
            TemplateComponent parentComponent2 = builderContext.getCurrentTemplateComponent();
            if (parentComponent2 != null) {

                String refPath2 = ParameterUtil.getParameterString("tp", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
                TemplateComponent prev2 = builderContext.getOldChildTemplateComponent(refPath2);
                if (prev2 != null) {
                    prev2.setTemplateParameters(templateParameters2);
                    templateComponent2 = prev2;
                } else {
                    templateComponent2 = new TagsPanel_HtmlTemplateComponent(parentComponent2, refPath2, templateParameters2);
                }
                parentComponent2.addChildTemplateComponent(templateComponent2.getTemplateName(), templateComponent2);

            } else {
                templateComponent2 = new TagsPanel_HtmlTemplateComponent(templateParameters2);
            }
            TemplateComponent.buildComponentTree(templateComponent2, builderContext);

        }


        Map<String, Object> templateParameters2 = TemplateComponent.newParamsMap();
        templateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft);
        templateParameters2.put("onEditFinish", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnEditFinish());
        templateParameters2.put("isNew", true);
        templateParameters2.put("refreshProperties", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshProperties());
        templateParameters2.put("visibleByDefault", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault"));
        templateParameters2.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters2.put("refreshDraftMessage", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
        templateParameters2.put("onDraftUpdated", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draftUpdated"));
        templateParameters2.put("mandatoryFieldError", ((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).mandatoryFieldError());

        TemplateComponent templateComponent3;
        TemplateComponent parentComponent3 = builderContext.getCurrentTemplateComponent();
        if (parentComponent3 != null) {

            String refPath3 = ParameterUtil.getParameterString("ei", new Object[]{((NewIssue_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draft});
            TemplateComponent prev3 = builderContext.getOldChildTemplateComponent(refPath3);
            if (prev3 != null) {
                prev3.setTemplateParameters(templateParameters2);
                templateComponent3 = prev3;
            } else {
                templateComponent3 = new EditIssue_HtmlTemplateComponent(parentComponent3, refPath3, templateParameters2);
            }
            parentComponent3.addChildTemplateComponent(templateComponent3.getTemplateName(), templateComponent3);

        } else {
            templateComponent3 = new EditIssue_HtmlTemplateComponent(templateParameters2);
        }
        TemplateComponent.buildComponentTree(templateComponent3, builderContext);

    }

    /**
     * Returns the callback that DraftOptions invokes to reset the draft. It swaps draft for the
     * result of clearDraft, recomputes both caches, and then queues refreshes for the editor text,
     * the preview, the attachments, the vertical properties and the tags panel.
     */
    public _FunctionTypes._void_P0_E0 getOnDraftReset() {
        final NewIssue_HtmlTemplateComponent t = this;
        return new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                // The returned entity becomes the draft. Every later lookup in this callback
                // builds its key from this new value.
                draft = ((DraftService)ServiceLocator.getBean("draftService")).clearDraft(draft);
                projectFields = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(draft, "Issue")).getAccessibleCustomFields(draft)).toListSequence();
                // Recomputed after projectFields for the new draft, so mandatory flags and the
                // error message match the cleared draft.
                mandatoryFields = computeMandatoryFields();
                // The editor and its "eit" text child are used without a null check, so this
                // callback assumes the pane has already been built.
                EditIssue_HtmlTemplateComponent component = ((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("ei", new Object[]{draft})));
                ((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("eit")).clearAndRefresh();
                IssuePreview_HtmlTemplateComponent preview = (IssuePreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("ip");
                // Only the preview is optional. It is refreshed with empty strings and the draft's
                // usesMarkdown flag.
                if (preview != null) {
                    ((IssuePreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("ip")).refresh("", "", (Boolean)PrimitiveAssociationSemantics.get(draft, "usesMarkdown", Boolean.class, null));
                }
                Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("atch")), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("atch")));
                // The vertical-properties child is reached through the subcontent child keyed by
                // "s" and the draft. Neither is null-checked.
                VerticalProperties_HtmlTemplateComponent component1 = (VerticalProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)t.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vp");
                Widget.addCommandResponseSafe(component1, HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)t.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vp")));
                // This lookup returns null when allowRegularUiUpdate was true and no tags panel
                // was built.
                TagsPanel_HtmlTemplateComponent tagsPanel = ((TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("tp", new Object[]{draft})));
                Widget.addCommandResponseSafe(tagsPanel, HtmlTemplate.refresh(((TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("tp", new Object[]{draft})))));
            }
        };
    }

    /**
     * With visible null or false, or with a request to hide, the call runs show or hide followed
     * by the button script. Only the case of visible already true plus a request to show just
     * queues a refresh. For example, setVisible(true) twice shows once and then refreshes.
     * setVisible(false) always hides.
     */
    public void setVisible(boolean visible) {
        if (this.visible == null || !this.visible || !visible) {
            if (visible) {
                this.show();
            } else {
                this.hide();
            }
            // Must run after show or hide, because the script it sends reads the visible field
            // that those methods have just set.
            this.setCreateButtonVisiblity();
        } else {
            Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        }
    }

    private void setCreateButtonVisiblity() {
        // The eval response carries the pane's visibility to the client. It sets the create
        // button's visibility to the same value and adds or removes the body class new-issue-on.
        // Boolean.toString produces the JavaScript literals true and false.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("var _visible = ");
                builderContext.append(Boolean.toString(visible));
                builderContext.append(";");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("ringController.setCreateButtonVisible(_visible);");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(\"body\")[_visible ?'addClass' :'removeClass'](\"new-issue-on\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
            }
        }, false, this)));
    }

    public boolean isVisible() {
        return visible == null ? false : visible;
    }

    /**
     * Lazily creates the draft. It keeps the current one unless it is null or has been removed
     * from the store.
     */
    public Entity getDraft() {
        if (EntityOperations.equals(draft, null) || EntityOperations.isRemoved(draft)) {
            Entity defaultProject = ProjectImpl.findProject((String)this.getTemplateParameters().get("projectKey"));
            Entity foundProject = defaultProject;
            // the project is used only if the current user may create issues in it
            defaultProject = (EntityOperations.equals(foundProject, null) || !((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, foundProject, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()) ? null : foundProject);
            draft = new DraftsProvider(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getNewDraft(defaultProject, true);
        }
        return draft;
    }

    /**
     * Returns true only when the user holds CREATE_ISSUE and at least one project grants it. In
     * every other case it returns false and queues an error message. It never changes visibility
     * itself.
     */
    public boolean isAccessible() {
        boolean accessible = false;
        if (((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
            // The user holds the permission but no project grants it. Users who may create
            // projects get a link to create one, and everyone else gets a plain message.
            if (((Security)ServiceLocator.getBean("security")).getProjectsUnordered(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), Permission.CREATE_ISSUE, false).isEmpty()) {
                if (((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_PROJECT, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
                    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                        public void invoke(TBuilderContext builderContext) {
                            builderContext.appendIndent();
                            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.Create_{new_project}_first", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                                public void invoke(TBuilderContext builderContext) {
                                    builderContext.append("<a href=\"");
                                    // The URL comes from getCreateProjectUrl and is HTML-escaped
                                    // before it goes into the href.
                                    builderContext.append(HtmlStringUtil.html(getCreateProjectUrl()));
                                    builderContext.append("\">");
                                    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.new_project", builderContext, new Object[]{});
                                    builderContext.append("</a>");
                                }
                            }});
                            builderContext.appendNewLine();
                        }
                    }, false)));
                } else {
                    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.There_re_no_projects_to_create_issue_in", new Object[]{})));
                }
            } else {
                accessible = true;
            }
        } else {
            // Without CREATE_ISSUE, the message links to the logout URL. The deferred script below
            // intercepts clicks on the element with id "logout".
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.Insufficient_permissions_for_creating_a_new_issue_Please_{log_in_first_or_relogin}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                        public void invoke(TBuilderContext builderContext) {
                            builderContext.append("<a href=\"");
                            builderContext.append(HtmlStringUtil.html(((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).getLogout().url()));
                            builderContext.append("\" id=\"");
                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("logout", new Object[]{})));
                            builderContext.append("\">");
                            // Guests see the "log in first" text and signed-in users see the
                            // "relogin" text. The link and its behaviour are the same for both.
                            builderContext.append(HtmlStringUtil.html(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isGuest() ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.log_in_first", new Object[]{}) : ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.relogin", new Object[]{})));
                            builderContext.append("</a>");
                        }
                    }});
                    builderContext.appendIndent();
                    builderContext.append("<script type=\"text/javascript\"");
                    builderContext.append(LinkUtil.DEFER_STRING);
                    builderContext.append(">");
                    builderContext.appendIndent();
                    builderContext.appendIndent();
                    // The click handler fires the methodCall_login event with the current
                    // location. It then returns false, which in jQuery stops the link's default
                    // navigation.
                    builderContext.append("$(document.getElementById(\"logout\")).click(function () {");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("Webr.Event.callMethod(\"");
                    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_login")));
                    builderContext.append("\", {__param__returnTo: window.location});");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("return false;");
                    builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("});");
                    builderContext.appendNewLine();
                    builderContext.appendNewLine();
                    builderContext.append("</script>");
                    builderContext.appendNewLine();
                }
            }, false, this)));
        }
        return accessible;
    }

    /**
     * Returns the relative path "projects/create" when an embedded hub is configured. Otherwise it
     * returns the hub's create-project URL from the RingUrls bean.
     */
    private String getCreateProjectUrl() {
        return ((RingConfig)ServiceLocator.getBean("ringConfig")).hasEmbeddedHub() ? "projects/create" : ((RingUrls)ServiceLocator.getBean("ringUrls")).getCreateHubProjectUrl();
    }

    private void show() {
        // Runs first so that the draft exists when the load renders the pane and its children.
        this.getDraft();
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        // After the load, the pane element is looked up on the client by the widget id of
        // "newIssuePane" and made visible.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newIssuePane"))));
                builderContext.append("\", [])).show();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
            }
        }, false, this)));
        // Set only after the responses are queued. setVisible's button script then reads this
        // value as true.
        this.visible = true;
    }

    /**
     * Recomputes both caches for the current draft, then queues refreshes of the editor, tags
     * panel, vertical properties and draft options. The voters, watchers and boards children go
     * through helpers that skip them when absent. With showLastAttachment true, the attachment
     * panel first gets its outline-last flag set.
     */
    public void refresh(boolean showLastAttachment) {
        // The editor is looked up before the caches are recomputed. This is harmless, because its
        // key depends only on draft, which does not change here.
        EditIssue_HtmlTemplateComponent ei = ((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("ei", new Object[]{draft})));
        this.projectFields = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(draft, "Issue")).getAccessibleCustomFields(draft)).toListSequence();
        this.mandatoryFields = computeMandatoryFields();
        if (showLastAttachment) {
            AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ei).get("atch")), true);
        }
        Widget.addCommandResponseSafe(ei, HtmlTemplate.refresh(ei));
        Widget.addCommandResponseSafe((TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("tp", new Object[]{draft})), HtmlTemplate.refresh((TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("tp", new Object[]{draft}))));
        Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vp"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vp")));
        Widget.addCommandResponseSafe((DraftOptions_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("cd", new Object[]{draft})), HtmlTemplate.refresh((DraftOptions_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("cd", new Object[]{draft}))));

        // The subcontent child is dereferenced directly, so refresh assumes the pane has been
        // built. Only its inner children are optional.
        NewIssue_HtmlTemplateComponent.refreshVotersList((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("ivl"));
        NewIssue_HtmlTemplateComponent.updateVotersTitle((VotersTitle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vt"));
        NewIssue_HtmlTemplateComponent.invalidateWatchersList((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("iwl"));
        NewIssue_HtmlTemplateComponent.reloadBoardsList((IssueBoardsList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("ibl"));

    }

    /**
     * Unloads the pane rather than just hiding it, so the next show must load it again through
     * HtmlTemplate.load.
     */
    private void hide() {
        this.visible = false;
        final NewIssue_HtmlTemplateComponent t = this;
        Widget.addCommandResponseSafe(t, HtmlTemplate.unload(t));
    }

    /**
     * The callback that the editor calls when editing ends. With true it validates and reports the
     * draft and leaves the pane open. With false it hides the pane. Either way it then calls
     * onFinish and resends the create-button script.
     */
    private _FunctionTypes._void_P1_E0<? super Boolean> createOnEditFinish() {
        final NewIssue_HtmlTemplateComponent t = this;
        return new _FunctionTypes._void_P1_E0<Boolean>() {
            public void invoke(Boolean submit) {
                if (submit) {
                    ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
                        public Boolean invoke(Entity it) {
                            return !EntityOperations.equals(AssociationSemantics.getToOne(draft, "project"), null) && ((UserImpl)DnqUtils.getPersistentClassInstance(it, "User")).hasPermission(Permission.CREATE_ISSUE, AssociationSemantics.getToOne(draft, "project"), it);
                        }
                    }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.You_have_no_rights_to_create_issues", new Object[]{}), ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
                    ((IssueImpl)DnqUtils.getPersistentClassInstance(draft, "Issue")).checkSummary(draft);
                    // The transient session is flushed before reporting, so pending changes to the
                    // draft are written first.
                    DnqUtils.getCurrentTransientSession().flush();
                    if (log.isTraceEnabled()) {
                        log.trace("Report draft");
                    }
                    final Entity createdIssue;
                    try {
                        // The exceptions are handled in this order. DraftFlushException is
                        // unwrapped and its inner exception rethrown. FieldRequiredException is
                        // caught before LogicException and rethrown unchanged. Any other
                        // LogicException is wrapped in a RuntimeException with a localized
                        // message.
                        createdIssue = ((DraftService)ServiceLocator.getBean("draftService")).reportDraft(draft);
                    } catch (DraftFlushException ex) {
                        throw ex.getException();
                    } catch (FieldRequiredException ex) {
                        throw ex;
                    } catch (LogicException e) {
                        throw new RuntimeException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.Draft_with_workflow_errors_was_reported", new Object[]{}), e);
                    }
                    Widget.addCommandResponseSafe(t, BaseHtmlTemplate.closeErrorsPopup(t));
                    // The info message links to the new issue's page by its id.
                    Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showInfoMessage(t, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                        public void invoke(TBuilderContext builderContext) {
                            builderContext.appendIndent();
                            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.Issue_{issue_id}_was_reported", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                                public void invoke(TBuilderContext builderContext) {
                                    builderContext.append("<a href=\"");
                                    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(createdIssue, "Issue")).getId(createdIssue), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
                                    builderContext.append("\">");
                                    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(createdIssue, "Issue")).getId(createdIssue)));
                                    builderContext.append("</a>");
                                }
                            }});
                            builderContext.append("");
                            builderContext.appendNewLine();
                        }
                    }, false, t), 10000));
                    // Clearing the field makes the next getDraft create a fresh draft. The pane
                    // itself stays visible after submit.
                    draft = null;
                } else {
                    t.hide();
                }
                ((_FunctionTypes._void_P2_E0)getTemplateParameters().get("onFinish")).invoke(submit ? ((UserProfileService)ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getLastCreatedIssue() : getDraft(), submit);
                // After a cancel, visible is false, so the script hides the create button's
                // counterpart state. After a submit, the value is unchanged.
                setCreateButtonVisiblity();
            }
        };
    }

    /**
     * Calls the authentication manager's logout, passing returnTo on to it.
     */
    private void login(String returnTo) {
        ((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).logout(returnTo);
    }

    /**
     * When the vertical-properties child exists, the callback recomputes both caches and refreshes
     * it. It then refreshes the editor text's tags panel and the submit button, and also the
     * visibility combo when asked to. The caches are not recomputed when that child is missing.
     */
    private _FunctionTypes._void_P1_E0<? super Boolean> refreshProperties() {
        final NewIssue_HtmlTemplateComponent t = this;
        return new _FunctionTypes._void_P1_E0<Boolean>() {
            public void invoke(Boolean refreshVisibilityCombo) {
                // The editor child is needed below for its "eit", "submitButtonContainer" and "iv"
                // children, and it is not null-checked.
                EditIssue_HtmlTemplateComponent component = (EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("ei", new Object[]{draft}));
                if ((VerticalProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)t.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vp") != null) {
                    projectFields = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(draft, "Issue")).getAccessibleCustomFields(draft)).toListSequence();
                    mandatoryFields = computeMandatoryFields();

                    Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)t.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vp"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent)t.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("s", new Object[]{draft})))).get("vp")));

                }

                NewIssue_HtmlTemplateComponent.refreshEditTextTagsPanel((TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("eit")).get("tp"));
                NewIssue_HtmlTemplateComponent.refreshSubmitButton((IssueSubmitButton_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("submitButtonContainer"));

                if (refreshVisibilityCombo) {
                    NewIssue_HtmlTemplateComponent.refreshVisibility((Visibility_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(component).get("iv"));
                }

            }
        };
    }

    /**
     * Returns a callback that queues a refresh of the whole editor child whenever the draft's
     * project changes. It does not recompute the cached fields.
     */
    private _FunctionTypes._void_P0_E0 projectChanged() {
        final NewIssue_HtmlTemplateComponent t = this;
        return new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                Widget.addCommandResponseSafe((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("ei", new Object[]{draft})), HtmlTemplate.refresh((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("ei", new Object[]{draft}))));
            }
        };
    }

    /**
     * Returns the callback used both as tagRemoved and as refreshDraftMessage. It refreshes only
     * the draft-options child.
     */
    private _FunctionTypes._void_P0_E0 refreshDraftMessage() {
        final NewIssue_HtmlTemplateComponent t = this;
        return new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                DraftOptions_HtmlTemplateComponent options = (DraftOptions_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("cd", new Object[]{draft}));
                Widget.addCommandResponseSafe(options, HtmlTemplate.refresh(options));
            }
        };
    }

    /**
     * Queues a refresh of this whole component rather than of a single child.
     */
    private _FunctionTypes._void_P0_E0 onFlipProperties() {
        final NewIssue_HtmlTemplateComponent t = this;
        return new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                Widget.addCommandResponseSafe(t, HtmlTemplate.refresh(t));
            }
        };
    }

    /**
     * Refreshes the top tags panel and the one inside the editor text. Both helpers skip null
     * panels, but the editor and "eit" lookups on the way are not null-checked.
     */
    private _FunctionTypes._void_P0_E0 tagsChanged() {
        final NewIssue_HtmlTemplateComponent t = this;
        return new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                NewIssue_HtmlTemplateComponent.refreshTagsPanel((TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("tp", new Object[]{draft})));
                NewIssue_HtmlTemplateComponent.refreshEditIssueTextTagsPanel((TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((EditIssueText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent)t.getChildrenTemplateComponents(t).get(ParameterUtil.getParameterString("ei", new Object[]{draft})))).get("eit")).get("tp"));
            }
        };
    }

    /**
     * Returns the list stored in projectFields at invoke time, not a copy. Reassignments are seen
     * by later calls.
     */
    private _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> fieldsGetter() {
        return new _FunctionTypes._return_P0_E0<List<Entity>>() {
            public List<Entity> invoke() {
                return projectFields;
            }
        };
    }

    /**
     * A membership test against the cached mandatory set. A field counts as mandatory only while
     * it was still empty at the last recomputation.
     */
    private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> mandatoryFieldsGetter() {
        return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
            public Boolean invoke(Entity field) {
                return QueryOperations.contains(mandatoryFields, field);
            }
        };
    }

    public _FunctionTypes._return_P0_E0<? extends String> mandatoryFieldError() {
        return new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
                // mandatoryFields is a HashSet, so when several fields are empty, which one is
                // named follows HashSet iteration order, which Java does not specify. An empty set
                // gives null, meaning no error.
                Entity field = QueryOperations.getFirst(mandatoryFields);
                return EntityOperations.equals(field, null) ? null : ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Set_a_value_for_{0}", new Object[]{((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getName(field)});
            }
        };
    }

    /**
     * Keeps each field of projectFields that has canBeEmpty false and has no value on the draft
     * for its prototype. For example, with Priority (required, set), Assignee (required, unset)
     * and Tags (optional, unset), the result is {Assignee}.
     */
    private Set<Entity> computeMandatoryFields() {
        return SetSequence.fromSetWithValues(new HashSet<Entity>(), ListSequence.fromList(projectFields).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return !(Boolean)PrimitiveAssociationSemantics.get(it, "canBeEmpty", Boolean.class, null) && Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getPrototype(it), "AbstractCustomFieldPrototype")).getValues(draft, ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getPrototype(it))).isEmpty();
            }
        }));
    }

    /**
     * A static accessor. It returns null for a null component instead of throwing.
     */
    public static Entity get$Draft(NewIssue_HtmlTemplateComponent component) {
        if (component != null) {
            return ((NewIssue_HtmlTemplateComponent)component).draft;
        }
        return null;
    }

    /**
     * Stores the draft and returns it, or returns null when the component is null. The caches and
     * children are not recomputed or refreshed here.
     */
    public static Entity set$Draft(NewIssue_HtmlTemplateComponent component, Entity value) {
        if (component != null) {
            ((NewIssue_HtmlTemplateComponent)component).draft = value;
            return value;
        }
        return null;
    }

    /**
     * Each helper below acts only on a non-null component, so a child missing from the tree is
     * skipped.
     */
    private static void refreshVotersList(IssueVotersList_HtmlTemplateComponent component) {
        if (null != component) {
            Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
        }
    }

    /**
     * Asks the voters-title child to update its count instead of queuing a refresh.
     */
    private static void updateVotersTitle(VotersTitle_HtmlTemplateComponent component) {
        if (null != component) {
            component.updateCount();
        }
    }

    /**
     * Invalidates the watchers list child. No refresh response is queued here.
     */
    private static void invalidateWatchersList(IssueWatchersList_HtmlTemplateComponent component) {
        if (null != component) {
            component.invalidate();
        }
    }

    /**
     * Reloads the boards list child through its own reload method.
     */
    private static void reloadBoardsList(IssueBoardsList_HtmlTemplateComponent component) {
        if (null != component) {
            component.reload();
        }
    }

    /**
     * Used by refreshProperties for the tags panel inside the editor text.
     */
    private static void refreshEditTextTagsPanel(TagsPanel_HtmlTemplateComponent component) {
        if (null != component) {
            Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
        }
    }

    /**
     * Queues a refresh of the submit button container found under "submitButtonContainer".
     */
    private static void refreshSubmitButton(IssueSubmitButton_HtmlTemplateComponent component) {
        if (null != component) {
            Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
        }
    }

    /**
     * Called only when refreshProperties was invoked with refreshVisibilityCombo set to true.
     */
    private static void refreshVisibility(Visibility_HtmlTemplateComponent component) {
        if (null != component) {
            Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
        }
    }

    /**
     * Used by tagsChanged for the top-level "tp" panel. That panel is absent when
     * allowRegularUiUpdate is true.
     */
    private static void refreshTagsPanel(TagsPanel_HtmlTemplateComponent component) {
        if (null != component) {
            Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
        }
    }

    /**
     * Used by tagsChanged for the tags panel nested in the editor text. Its body is the same as
     * refreshEditTextTagsPanel's.
     */
    private static void refreshEditIssueTextTagsPanel(TagsPanel_HtmlTemplateComponent component) {
        if (null != component) {
            Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
        }
    }
}
