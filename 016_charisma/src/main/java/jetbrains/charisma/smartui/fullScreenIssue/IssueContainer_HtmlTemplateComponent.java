/*
 * Builds the detail view of one issue: it writes nested HTML and, as it goes, creates or reuses
 * child template components for tags, editing, visibility, watches, id, title, links, description,
 * attachments, votes and competitor links. Two inputs choose the layout. The allowRegularUiUpdate
 * template parameter is set to false by onEnter when absent, and the edit field is reset to false
 * there. With edit set, renderTemplate builds only an EditIssue form; otherwise it builds the
 * read-only panels, arranged by allowRegularUiUpdate. doBuildComponentTree makes the same child
 * choices under the same labels without writing markup, so both paths register the same children.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.CompetitorIssueLinksProvider;
import jetbrains.charisma.persistent.CompetitorIssueLinksProviders;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads all of its input from getTemplateParameters(). "issue" is an Entity passed on to every
 * child. Callbacks such as onEditFinish, attachmentUpdated or voteChanged are forwarded to
 * children unchanged. permittedLinkedIssues is an IssuesView. allowRegularUiUpdate is a Boolean
 * that onEnter defaults to false. The fields below hold state filled in by onEnter, by the
 * before-render handler, or by the append$ and static set$ helpers.
 */
public class IssueContainer_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Chooses between the edit form and the read-only panels in both renderTemplate and
     * doBuildComponentTree. onEnter sets it back to false, so a true value written through
     * append$Edit or set$Edit lasts only until the next time onEnter runs.
     */
    private boolean edit;
    /**
     * Filled in by the before-render handler from the issue's "reporter" association; it is
     * overwritten on every render rather than kept between renders.
     */
    private Entity reporter;
    /**
     * Project name read by the before-render handler, with IssueFolderImpl.getNullName() passed as
     * the fallback argument to the association read.
     */
    private String projectName;
    /**
     * True only when the permittedLinkedIssues view is present and holds at least one issue. The
     * before-render handler recomputes it on each render.
     */
    private boolean issueHasPermittedLinks;
    /**
     * Forwarded to the EditIssue child as its focusDescription parameter. It is read only on the
     * edit path, so it has no effect while edit is false.
     */
    private boolean focusDescription;
    /**
     * Looked up in onEnter for the current issue. When it is null, neither the CompetitorLinks
     * child nor its import-info wrapper is built, in either renderTemplate or
     * doBuildComponentTree.
     */
    private CompetitorIssueLinksProvider foreignLinks;

    /**
     * Creates a child component under a parent with no action controller; the explicit template
     * name lets the parent reuse this instance under that label on later builds.
     */
    public IssueContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Same as the constructor above, but keeps the parameter map chosen by the TemplateComponent
     * superclass instead of taking one from the caller.
     */
    public IssueContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    /**
     * Creates a top-level component driven by an action controller, with no parent component.
     */
    public IssueContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    /**
     * The fullest form; each of the shorter constructors passes null in place of whichever of
     * controller or parent it lacks.
     */
    public IssueContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Uses the fixed template name "IssueContainer", with neither a controller nor a parent.
     * doBuildComponentTree follows the same pattern for its children when there is no current
     * component.
     */
    public IssueContainer_HtmlTemplateComponent(Map<String,Object> templateParameters) {
        super(null, null, "IssueContainer", templateParameters);
    }

    /**
     * Like the parameter-map constructor above, but leaves the superclass to supply the parameter
     * map.
     */
    public IssueContainer_HtmlTemplateComponent() {
        super(null, null, "IssueContainer");
    }

    /**
     * Installs the handler that the superclass runs before rendering. It derives three fields from
     * the template parameters, so their values always reflect the issue passed for the current
     * render rather than an earlier one.
     */
    @Override
    protected void initEventHandlers() {
        beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                // Reads the "reporter" to-one association of the issue parameter. The cast assumes
                // the "issue" parameter holds an Entity.
                reporter = AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "reporter");
                // Follows issue -> project -> name. IssueFolderImpl.getNullName() is handed to the
                // read as its fallback, and the cast fixes the result type to String.
                projectName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "project"), "name", String.class, IssueFolderImpl.getNullName());
                // Null-guards the view before asking its size. With no view the result is false; a
                // view of size 0 also gives false; a view of size 3 gives true.
                issueHasPermittedLinks = (((IssuesView) getTemplateParameters().get("permittedLinkedIssues")) != null ? ((IssuesView) getTemplateParameters().get("permittedLinkedIssues")).getSize() > 0 : false);
            }
        };
    }

    /**
     * Fluent setter that returns this so calls can be chained, for example
     * append$Edit(true).append$FocusDescription(true). Because onEnter resets edit to false, a
     * true set here only counts if it is applied after onEnter has run.
     */
    public IssueContainer_HtmlTemplateComponent append$Edit(boolean edit) {
        this.edit = edit;
        return this;
    }

    /**
     * Fluent setter for focusDescription. Unlike edit, onEnter does not reset this field, so it
     * keeps its value across onEnter calls.
     */
    public IssueContainer_HtmlTemplateComponent append$FocusDescription(boolean focusDescription) {
        this.focusDescription = focusDescription;
        return this;
    }

    /**
     * Prepares per-entry state: it ensures allowRegularUiUpdate has a value, leaves edit off, and
     * resolves the foreign links once. The render and tree-building methods then read that state
     * instead of recomputing it.
     */
    protected void onEnter() {
        // Both render methods cast this parameter to Boolean and use it in boolean tests, which
        // unboxes it. A missing key would make that unboxing throw a NullPointerException, so an
        // absent value is replaced by false here. A value the caller already set, true or false,
        // is left untouched.
        if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
            getTemplateParameters().put("allowRegularUiUpdate", false);
        }
        // Each entry starts in the read-only layout. Edit mode has to be switched on afterwards
        // through append$Edit or set$Edit.
        edit = false;
        // Looks up the "competitorIssueLinks" bean by name and asks it for the issue's link
        // provider. The result is stored as-is; the null checks in both render methods treat a
        // null result as "no foreign links", which leaves out that section.
        this.foreignLinks = ((CompetitorIssueLinksProviders) (ServiceLocator.getBean("competitorIssueLinks"))).forIssue(((Entity) getTemplateParameters().get("issue")));
    }

    /**
     * Writes the whole view in document order. Each child is created or reused, registered under
     * its label, and rendered at the point where its markup belongs. The child components must
     * exist before the closing JavaScript block, because that block looks up their widget ids.
     */
    protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
        // Takes an explicit "id" parameter when one is given; otherwise it uses the labeled input
        // name for "issueContent". The same element is then used as the refresh target and as the
        // outer div id.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"));
        // Registers the outer div's id as the element to refresh, so a later partial update
        // replaces this component's whole markup.
        setRefreshElementId(id);
        // When tryRenderHidden reports true, the method returns before writing any markup of its
        // own and before building any child.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        // The cn attribute carries this component's reference path for "issueContent".
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContent"));
        builderContext.append("\"");
        // Appends the framework's template-parameter attributes to the same opening tag, before
        // the id attribute is closed off.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id goes through checkId and is then HTML-escaped with HtmlStringUtil.html before it
        // is placed inside the double-quoted attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The first tags panel, labeled tp and styled tag-list_fsi, sits above the container only
        // when allowRegularUiUpdate is false. In the other layout a second panel, tp2, is built
        // inside the top data strip instead, and only when not in edit mode.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            // The folder comes from the current user's general profile, looked up through the
            // "userProfileService" and "currentUser" beans on every render.
            childTemplateParameters.put("folder", ((UserProfileService) (ServiceLocator.getBean("userProfileService"))).getGeneralUserProfile(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get()).getFilterFolder());
            childTemplateParameters.put("css", "tag-list_fsi");
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            // The same create-or-reuse sequence recurs for every child in this method. If the
            // builder context still holds a child under the label, that child is kept and only its
            // parameters are replaced. Otherwise a new one is made with this component as parent.
            // The child is then named, registered and rendered in place.
            if (currentTemplateComponent != null) {
                String childTemplateName = "tp";
                // Reuse keeps the existing child object and whatever state it carries; only its
                // parameter map is swapped for the fresh one built above.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new TagsPanel_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                // With no current component, the child is created with no controller, no parent
                // and no template name, so it is not attached to any component tree.
                childTemplateComponent = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            // The ref name is set on both the reused and the new child, so the label is right even
            // if a reused instance arrived without it.
            childTemplateComponent.setRefName("tp");
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
                // Registering under the child's template name is what makes
                // getOldChildTemplateComponent find it on the next build, and what lets
                // getChildTemplateComponent find it in the script block below.
                currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The child's markup is appended to the builder at this point, so the order of these
            // build calls fixes the order of the panels on the page.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        // The class list is assembled from fragments separated by single spaces, so empty
        // fragments leave runs of spaces. With allowRegularUiUpdate false, edit false and an
        // unresolved issue, the result is "issueContainer issueContainer__fsi  regular_highlight
        // ". With allowRegularUiUpdate true and a resolved issue, it becomes "issueContainer
        // issueContainer__fsi_notop   resolved".
        builderContext.append(" class=\"issueContainer ");
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
            builderContext.append("issueContainer__fsi");
        }
        builderContext.append(" ");
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
            builderContext.append("issueContainer__fsi_notop");
        }
        builderContext.append(" ");
        // The highlight class needs both conditions: the layout without regular updates, and the
        // read-only mode. Switching edit on removes it.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(edit)) {
            builderContext.append("regular_highlight");
        }
        builderContext.append(" ");
        // Resolution is decided by the persistent class instance that DnqUtils resolves for the
        // "Issue" type, with the issue passed to isResolved as its argument.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
            builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(" iid=\"");
        // iid holds the issue converted to text by the "typeConvertManager" bean, HTML-escaped for
        // the attribute.
        builderContext.append(HtmlStringUtil.html((((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // In edit mode the container holds only the EditIssue child, labeled ei. None of the
        // read-only panels are built, and the script block is not emitted either.
        if (edit) {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            // The callbacks are copied from this component's parameters without being invoked. The
            // casts only fix their static types, so a null value is passed through as null.
            childTemplateParameters.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
            childTemplateParameters.put("refreshProperties", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties"));
            childTemplateParameters.put("attachCallback", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachCallback"));
            // focusDescription comes from the field, not from the template parameters, so it is
            // set with append$FocusDescription or set$FocusDescription. cssClass and fsi are fixed
            // values for this view.
            childTemplateParameters.put("focusDescription", focusDescription);
            childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
            childTemplateParameters.put("cssClass", "edit-content_fsi");
            childTemplateParameters.put("fsi", true);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "ei";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new EditIssue_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new EditIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("ei");
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
                currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        } else {
            // The read-only layout opens a wrapper div, and inside it the summary toolbar that
            // holds the id, the title and, depending on the layout, the watch and top-data
            // children.
            builderContext.appendIndent();
            builderContext.append("<div>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The summary toolbar gets its own cn and id derived from the "summaryToolbar" label.
            // The script block later asks for the widget of the same label, so the two labels must
            // match.
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summaryToolbar"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summaryToolbar"))));
            builderContext.append("\"");
            // As with the container, fragments are joined with spaces. Without regular updates the
            // class is "toolbar_fsi card-content "; with them it is "toolbar_fsi
            // toolbar_fsi_small-id".
            builderContext.append(" class=\"toolbar_fsi ");
            if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                builderContext.append("card-content");
            }
            builderContext.append(" ");
            if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                builderContext.append("toolbar_fsi_small-id");
            }
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // The top data strip appears only when regular updates are allowed. It holds
            // visibility (for non-guests), the ByProperties child and the second tags panel tp2,
            // in that order.
            if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                builderContext.appendIndent();
                builderContext.append("<div class=\"fsi__top-data\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                // Guests get no visibility child. The ByProperties child and the tags panel below
                // are built for everyone.
                if (!(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                    // Here the Visibility child also receives allowRegularUiUpdate and the
                    // cssClass fsi__visibility. In the other layout the same label iv is built
                    // later inside fsi-mid with only the issue. The two branches exclude each
                    // other, so iv is built at most once per render.
                    childTemplateParameters.put("cssClass", "fsi__visibility");
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (currentTemplateComponent != null) {
                        String childTemplateName = "iv";
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent == null) {
                            childTemplateComponent = new Visibility_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                        } else {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        }
                    } else {
                        childTemplateComponent = new Visibility_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                    }
                    childTemplateComponent.setRefName("iv");
                    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent2 != null) {
                        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    }
                    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                }
                Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                // showUpdated is fixed to true for this child, alongside the issue and the update
                // flag.
                childTemplateParameters.put("showUpdated", true);
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                    String childTemplateName = "ByProperties";
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                        childTemplateComponent = new ByProperties_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                    } else {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                } else {
                    childTemplateComponent = new ByProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                }
                childTemplateComponent.setRefName("ByProperties");
                TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent2 != null) {
                    currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
                childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                // The folder is looked up again rather than reused from the tp branch. Only one of
                // tp and tp2 can be built in a single render, since tp requires
                // allowRegularUiUpdate false and tp2 requires it true.
                childTemplateParameters2.put("folder", ((UserProfileService) (ServiceLocator.getBean("userProfileService"))).getGeneralUserProfile(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get()).getFilterFolder());
                childTemplateParameters2.put("css", "tag-list_fsi-top");
                TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent2;
                if (currentTemplateComponent3 != null) {
                    // A separate label, tp2, keeps this panel from being confused with a reused tp
                    // instance if the layout flag changes between builds.
                    String childTemplateName2 = "tp2";
                    childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
                    if (childTemplateComponent2 == null) {
                        childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent((currentTemplateComponent3), childTemplateName2, childTemplateParameters2);
                    } else {
                        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
                }
                childTemplateComponent2.setRefName("tp2");
                TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent4 != null) {
                    currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
            } else {
                // Without regular updates, non-guests get the Watches child, labeled w, directly
                // in the toolbar.
                if (!(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent;
                    if (currentTemplateComponent != null) {
                        String childTemplateName = "w";
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent == null) {
                            childTemplateComponent = new Watches_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                        } else {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        }
                    } else {
                        childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                    }
                    childTemplateComponent.setRefName("w");
                    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent2 != null) {
                        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    }
                    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                }
            }
            // With regular updates, non-guests get Watches after the top data strip has closed. It
            // carries the same label w as the else branch above, and the two conditions exclude
            // each other, so w is registered at most once. Guests get no w child in either layout.
            if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
                childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                    String childTemplateName = "w";
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                        childTemplateComponent = new Watches_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                    } else {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                } else {
                    childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                }
                childTemplateComponent.setRefName("w");
                TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent2 != null) {
                    currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
            // The IssueId child, labeled ii, is built in both read-only layouts with the fixed css
            // issueId_fsi. Its widget iica is read by the script block.
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("css", "issueId_fsi");
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "ii";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new IssueId_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("ii");
            TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
            childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            // For example, the css is "issue-summary_fsi fsi__summary" when regular updates are
            // allowed and "issue-summary_fsi" otherwise.
            childTemplateParameters2.put("css", "issue-summary_fsi" + (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) ? " fsi__summary" : ""));
            TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent2;
            if (currentTemplateComponent4 != null) {
                String childTemplateName2 = "it";
                childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
                if (childTemplateComponent2 == null) {
                    childTemplateComponent2 = new IssueTitle_HtmlTemplateComponent((currentTemplateComponent4), childTemplateName2, childTemplateParameters2);
                } else {
                    childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                }
            } else {
                childTemplateComponent2 = new IssueTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
            }
            childTemplateComponent2.setRefName("it");
            TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent5 != null) {
                currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Writes an indented empty line between closing the summary toolbar and closing its
            // wrapper; it adds no element.
            builderContext.append("");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The body div has the card-content class only without regular updates; otherwise it
            // is written as class="".
            builderContext.append("<div class=\"");
            if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                builderContext.append("card-content");
            }
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // Both layouts build the link panel, labeled lp. The view is forwarded unchanged and
            // may be null. cssClass is "links-panel_fsi" with regular updates and the empty string
            // without them.
            Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
            childTemplateParameters3.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters3.put("FSI", true);
            childTemplateParameters3.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
            childTemplateParameters3.put("cssClass", (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) ? "links-panel_fsi" : ""));
            TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent3;
            if (currentTemplateComponent6 != null) {
                String childTemplateName3 = "lp";
                childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
                if (childTemplateComponent3 == null) {
                    childTemplateComponent3 = new LinkPanel_HtmlTemplateComponent((currentTemplateComponent6), childTemplateName3, childTemplateParameters3);
                } else {
                    childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
                }
            } else {
                childTemplateComponent3 = new LinkPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
            }
            childTemplateComponent3.setRefName("lp");
            TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent7 != null) {
                currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
            // The description child is labeled d. The script block reads its description widget
            // only when the issue's description text is non-empty.
            Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
            childTemplateParameters4.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters4.put("fsi", true);
            TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent4;
            if (currentTemplateComponent8 != null) {
                String childTemplateName4 = "d";
                childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName4);
                if (childTemplateComponent4 == null) {
                    childTemplateComponent4 = new IssueDescription_HtmlTemplateComponent((currentTemplateComponent8), childTemplateName4, childTemplateParameters4);
                } else {
                    childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
                }
            } else {
                childTemplateComponent4 = new IssueDescription_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
            }
            childTemplateComponent4.setRefName("d");
            TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent9 != null) {
                currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
            // The attachment panel always receives fullList and showAttachButton as true, and
            // forwards both attachment callbacks and the update flag from this component's
            // parameters.
            Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
            childTemplateParameters5.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters5.put("fullList", true);
            childTemplateParameters5.put("attachmentUpdated", (_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
            childTemplateParameters5.put("showAttachButton", true);
            childTemplateParameters5.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
            childTemplateParameters5.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
            childTemplateParameters5.put("cssClass", "fsi__attachments");
            TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent5;
            if (currentTemplateComponent10 != null) {
                String childTemplateName5 = "ap";
                childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName5);
                if (childTemplateComponent5 == null) {
                    childTemplateComponent5 = new AttachmentPanel_HtmlTemplateComponent((currentTemplateComponent10), childTemplateName5, childTemplateParameters5);
                } else {
                    childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
                }
            } else {
                childTemplateComponent5 = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
            }
            childTemplateComponent5.setRefName("ap");
            TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent11 != null) {
                currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
            // The fsi-mid block, which holds votes, the optional competitor links and visibility,
            // exists only in the layout without regular updates.
            if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                builderContext.appendIndent();
                builderContext.append("<div class=\"fsi-mid\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
                childTemplateParameters6.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                // voteChanged is forwarded to the Votes child unchanged.
                childTemplateParameters6.put("voteChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
                TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent6;
                if (currentTemplateComponent12 != null) {
                    String childTemplateName6 = "v";
                    childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
                    if (childTemplateComponent6 == null) {
                        childTemplateComponent6 = new Votes_HtmlTemplateComponent((currentTemplateComponent12), childTemplateName6, childTemplateParameters6);
                    } else {
                        childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
                    }
                } else {
                    childTemplateComponent6 = new Votes_HtmlTemplateComponent(null, null, null, childTemplateParameters6);
                }
                childTemplateComponent6.setRefName("v");
                TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent13 != null) {
                    currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
                // The import-info wrapper and its CompetitorLinks child are written only when
                // onEnter found a links provider. The provider object itself is passed to the
                // child as foreignLinks.
                if (foreignLinks != null) {
                    builderContext.appendIndent();
                    // Unlike most tags here, the closing tag of this wrapper is appended without
                    // an indent, followed by a newline.
                    builderContext.append("<div class=\"import-info\">");
                    Map<String, Object> childTemplateParameters7 = TemplateComponent.newParamsMap();
                    childTemplateParameters7.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    childTemplateParameters7.put("foreignLinks", foreignLinks);
                    TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent7;
                    if (currentTemplateComponent14 != null) {
                        String childTemplateName7 = "CompetitorLinks";
                        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName7);
                        if (childTemplateComponent7 == null) {
                            childTemplateComponent7 = new CompetitorLinks_HtmlTemplateComponent((currentTemplateComponent14), childTemplateName7, childTemplateParameters7);
                        } else {
                            childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
                        }
                    } else {
                        childTemplateComponent7 = new CompetitorLinks_HtmlTemplateComponent(null, null, null, childTemplateParameters7);
                    }
                    childTemplateComponent7.setRefName("CompetitorLinks");
                    TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent15 != null) {
                        currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
                    }
                    TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                }
                // In this layout the Visibility child gets only the issue, with no cssClass or
                // update flag. Guests again get none.
                if (!(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                    Map<String, Object> childTemplateParameters8 = TemplateComponent.newParamsMap();
                    childTemplateParameters8.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent8;
                    if (currentTemplateComponent16 != null) {
                        String childTemplateName8 = "iv";
                        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName8);
                        if (childTemplateComponent8 == null) {
                            childTemplateComponent8 = new Visibility_HtmlTemplateComponent((currentTemplateComponent16), childTemplateName8, childTemplateParameters8);
                        } else {
                            childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
                        }
                    } else {
                        childTemplateComponent8 = new Visibility_HtmlTemplateComponent(null, null, null, childTemplateParameters8);
                    }
                    childTemplateComponent8.setRefName("iv");
                    TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent17 != null) {
                        currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
                    }
                    TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
            }
            // The script block comes after every child it refers to has been built and registered,
            // because the widget lookups below go through the registered children.
            builderContext.appendIndent();
            builderContext.appendNewLine();
            // Text appended between startContentBlock and endContentBlock goes into the block
            // named __JAVASCRIPT_CONTENT__ instead of into the surrounding markup.
            builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
            builderContext.appendIndent();
            // Emits one fsi.update call whose object literal passes the page elements for the
            // issue id, summary, star, description and toolbar. Each id is found through
            // cr.findGlobal with an empty array as its second argument.
            builderContext.append("fsi.update({issueIdContainer: $(cr.findGlobal(\"");
            // Every widget id is escaped with JsStringUtil.stringLiteral before it is placed
            // between the double quotes of the script. Here it is the iica widget of the ii child.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ii"), "iica"))));
            builderContext.append("\", [])), issueSummary: $(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "it"), "issSum"))));
            builderContext.append("\", [])), star: $(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "w"), "watch"))));
            builderContext.append("\", [])), issueDescription: ");
            // The emptiness test runs on the server and is written into the script as a literal.
            // An empty or missing description gives "false ?$(...) :$()", so issueDescription
            // becomes an empty jQuery set; any non-empty text, even a single space, gives "true"
            // and selects the description widget.
            builderContext.append(Boolean.toString(isNotEmpty_ehnzsg_a0a8a0a5a21a0a0a0a6a5a2a4(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))));
            builderContext.append(" ?$(cr.findGlobal(\"");
            // The id of the description widget in child d is placed in the script whichever way
            // the condition turns out.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "d"), "description"))));
            // summaryToolbarContainer is passed as the raw cr.findGlobal result. Unlike the other
            // entries, it is not wrapped in $(...), and it comes from this component's own
            // summaryToolbar widget rather than from a child.
            builderContext.append("\", [])) :$(), summaryToolbarContainer: cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summaryToolbar"))));
            builderContext.append("\", [])});");
            builderContext.appendNewLine();
            builderContext.endContentBlock();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // Closes the issueContainer div and then the outer issueContent div. Both layouts and edit
        // mode end here, so each indent increase above is matched by one decrease.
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
     * Builds the child tree without producing markup. Its conditions and labels mirror
     * renderTemplate: tp without regular updates; ei in edit mode; otherwise iv, ByProperties,
     * tp2, w, ii, it, lp, d, ap, v, CompetitorLinks. A change to one method's child choices needs
     * the same change in the other.
     */
    protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
        // Same condition as the tags panel in renderTemplate, with the folder looked up again from
        // the current user's profile.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters.put("folder", ((UserProfileService) (ServiceLocator.getBean("userProfileService"))).getGeneralUserProfile(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get()).getFilterFolder());
            childTemplateParameters.put("css", "tag-list_fsi");
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "tp";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                // The same reuse rule as renderTemplate, with the branches written in the opposite
                // order: an existing child gets the new parameters, and a missing one is created.
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new TagsPanel_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters);
                }
                // Registration happens only when there is a current component. Unlike
                // renderTemplate, no ref name is set on this path.
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                // With no current component, the child is created through its parameter-only
                // constructor, which supplies its own template name.
                childTemplateComponent = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
            }
            // Recurses into the child so that its own children are created or reused as well.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        // Edit mode builds only the EditIssue child, with the same parameters as renderTemplate,
        // so a later render finds it under ei and reuses it.
        if (edit) {
            Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
            childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters2.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
            childTemplateParameters2.put("refreshProperties", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties"));
            childTemplateParameters2.put("attachCallback", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachCallback"));
            childTemplateParameters2.put("focusDescription", focusDescription);
            childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
            childTemplateParameters2.put("cssClass", "edit-content_fsi");
            childTemplateParameters2.put("fsi", true);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "ei";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters2);
                } else {
                    childTemplateComponent = new EditIssue_HtmlTemplateComponent((currentTemplateComponent), childTemplateName, childTemplateParameters2);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new EditIssue_HtmlTemplateComponent(childTemplateParameters2);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        } else {
            // With regular updates, the tree gets the top-data children. Visibility is added only
            // for non-guests; ByProperties and tp2 are added for everyone.
            if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                if (!(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                    Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
                    childTemplateParameters3.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    childTemplateParameters3.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                    childTemplateParameters3.put("cssClass", "fsi__visibility");
                    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent2;
                    if (currentTemplateComponent2 != null) {
                        String childTemplateName2 = "iv";
                        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
                        if (childTemplateComponent2 != null) {
                            childTemplateComponent2.setTemplateParameters(childTemplateParameters3);
                        } else {
                            childTemplateComponent2 = new Visibility_HtmlTemplateComponent((currentTemplateComponent2), childTemplateName2, childTemplateParameters3);
                        }
                        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
                    } else {
                        childTemplateComponent2 = new Visibility_HtmlTemplateComponent(childTemplateParameters3);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
                }
                Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
                childTemplateParameters4.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                childTemplateParameters4.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                childTemplateParameters4.put("showUpdated", true);
                TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent3;
                if (currentTemplateComponent3 != null) {
                    String childTemplateName3 = "ByProperties";
                    childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
                    if (childTemplateComponent3 != null) {
                        childTemplateComponent3.setTemplateParameters(childTemplateParameters4);
                    } else {
                        childTemplateComponent3 = new ByProperties_HtmlTemplateComponent((currentTemplateComponent3), childTemplateName3, childTemplateParameters4);
                    }
                    currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
                } else {
                    childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(childTemplateParameters4);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
                Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
                childTemplateParameters5.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                childTemplateParameters5.put("folder", ((UserProfileService) (ServiceLocator.getBean("userProfileService"))).getGeneralUserProfile(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get()).getFilterFolder());
                childTemplateParameters5.put("css", "tag-list_fsi-top");
                TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent4;
                if (currentTemplateComponent4 != null) {
                    String childTemplateName4 = "tp2";
                    childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName4);
                    if (childTemplateComponent4 != null) {
                        childTemplateComponent4.setTemplateParameters(childTemplateParameters5);
                    } else {
                        childTemplateComponent4 = new TagsPanel_HtmlTemplateComponent((currentTemplateComponent4), childTemplateName4, childTemplateParameters5);
                    }
                    currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
                } else {
                    childTemplateComponent4 = new TagsPanel_HtmlTemplateComponent(childTemplateParameters5);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
            } else {
                // Without regular updates, only non-guests get the w child at this point.
                if (!(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                    Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
                    childTemplateParameters6.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent5;
                    if (currentTemplateComponent5 != null) {
                        String childTemplateName5 = "w";
                        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName5);
                        if (childTemplateComponent5 != null) {
                            childTemplateComponent5.setTemplateParameters(childTemplateParameters6);
                        } else {
                            childTemplateComponent5 = new Watches_HtmlTemplateComponent((currentTemplateComponent5), childTemplateName5, childTemplateParameters6);
                        }
                        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
                    } else {
                        childTemplateComponent5 = new Watches_HtmlTemplateComponent(childTemplateParameters6);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
                }
            }
            // Adds w for non-guests with regular updates. The condition excludes the branch above,
            // matching renderTemplate, where w also appears at most once.
            if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                Map<String, Object> childTemplateParameters7 = TemplateComponent.newParamsMap();
                childTemplateParameters7.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent6;
                if (currentTemplateComponent6 != null) {
                    String childTemplateName6 = "w";
                    childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
                    if (childTemplateComponent6 != null) {
                        childTemplateComponent6.setTemplateParameters(childTemplateParameters7);
                    } else {
                        childTemplateComponent6 = new Watches_HtmlTemplateComponent((currentTemplateComponent6), childTemplateName6, childTemplateParameters7);
                    }
                    currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
                } else {
                    childTemplateComponent6 = new Watches_HtmlTemplateComponent(childTemplateParameters7);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
            }
            // The id, title, link, description and attachment children are added in every
            // read-only build, in the same order as they are rendered.
            Map<String, Object> childTemplateParameters8 = TemplateComponent.newParamsMap();
            childTemplateParameters8.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters8.put("css", "issueId_fsi");
            TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent7;
            if (currentTemplateComponent7 != null) {
                String childTemplateName7 = "ii";
                childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName7);
                if (childTemplateComponent7 != null) {
                    childTemplateComponent7.setTemplateParameters(childTemplateParameters8);
                } else {
                    childTemplateComponent7 = new IssueId_HtmlTemplateComponent((currentTemplateComponent7), childTemplateName7, childTemplateParameters8);
                }
                currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
            } else {
                childTemplateComponent7 = new IssueId_HtmlTemplateComponent(childTemplateParameters8);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
            Map<String, Object> childTemplateParameters9 = TemplateComponent.newParamsMap();
            childTemplateParameters9.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            // The title css is computed exactly as in renderTemplate, so a reused child keeps the
            // same value whichever method ran last.
            childTemplateParameters9.put("css", "issue-summary_fsi" + (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) ? " fsi__summary" : ""));
            TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent8;
            if (currentTemplateComponent8 != null) {
                String childTemplateName8 = "it";
                childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName8);
                if (childTemplateComponent8 != null) {
                    childTemplateComponent8.setTemplateParameters(childTemplateParameters9);
                } else {
                    childTemplateComponent8 = new IssueTitle_HtmlTemplateComponent((currentTemplateComponent8), childTemplateName8, childTemplateParameters9);
                }
                currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
            } else {
                childTemplateComponent8 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters9);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
            Map<String, Object> childTemplateParameters10 = TemplateComponent.newParamsMap();
            childTemplateParameters10.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters10.put("FSI", true);
            childTemplateParameters10.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
            childTemplateParameters10.put("cssClass", (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) ? "links-panel_fsi" : ""));
            TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent9;
            if (currentTemplateComponent9 != null) {
                String childTemplateName9 = "lp";
                childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName9);
                if (childTemplateComponent9 != null) {
                    childTemplateComponent9.setTemplateParameters(childTemplateParameters10);
                } else {
                    childTemplateComponent9 = new LinkPanel_HtmlTemplateComponent((currentTemplateComponent9), childTemplateName9, childTemplateParameters10);
                }
                currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
            } else {
                childTemplateComponent9 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters10);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent9, builderContext);
            Map<String, Object> childTemplateParameters11 = TemplateComponent.newParamsMap();
            childTemplateParameters11.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters11.put("fsi", true);
            TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent10;
            if (currentTemplateComponent10 != null) {
                String childTemplateName10 = "d";
                childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName10);
                if (childTemplateComponent10 != null) {
                    childTemplateComponent10.setTemplateParameters(childTemplateParameters11);
                } else {
                    childTemplateComponent10 = new IssueDescription_HtmlTemplateComponent((currentTemplateComponent10), childTemplateName10, childTemplateParameters11);
                }
                currentTemplateComponent10.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
            } else {
                childTemplateComponent10 = new IssueDescription_HtmlTemplateComponent(childTemplateParameters11);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent10, builderContext);
            Map<String, Object> childTemplateParameters12 = TemplateComponent.newParamsMap();
            childTemplateParameters12.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            childTemplateParameters12.put("fullList", true);
            childTemplateParameters12.put("attachmentUpdated", (_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
            childTemplateParameters12.put("showAttachButton", true);
            childTemplateParameters12.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
            childTemplateParameters12.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
            childTemplateParameters12.put("cssClass", "fsi__attachments");
            TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent11;
            if (currentTemplateComponent11 != null) {
                String childTemplateName11 = "ap";
                childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName11);
                if (childTemplateComponent11 != null) {
                    childTemplateComponent11.setTemplateParameters(childTemplateParameters12);
                } else {
                    childTemplateComponent11 = new AttachmentPanel_HtmlTemplateComponent((currentTemplateComponent11), childTemplateName11, childTemplateParameters12);
                }
                currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
            } else {
                childTemplateComponent11 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters12);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent11, builderContext);
            // The votes child, the optional competitor links and visibility are added only without
            // regular updates, mirroring the fsi-mid block.
            if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                Map<String, Object> childTemplateParameters13 = TemplateComponent.newParamsMap();
                childTemplateParameters13.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                childTemplateParameters13.put("voteChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
                TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent12;
                if (currentTemplateComponent12 != null) {
                    String childTemplateName12 = "v";
                    childTemplateComponent12 = builderContext.getOldChildTemplateComponent(childTemplateName12);
                    if (childTemplateComponent12 != null) {
                        childTemplateComponent12.setTemplateParameters(childTemplateParameters13);
                    } else {
                        childTemplateComponent12 = new Votes_HtmlTemplateComponent((currentTemplateComponent12), childTemplateName12, childTemplateParameters13);
                    }
                    currentTemplateComponent12.addChildTemplateComponent(childTemplateComponent12.getTemplateName(), childTemplateComponent12);
                } else {
                    childTemplateComponent12 = new Votes_HtmlTemplateComponent(childTemplateParameters13);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent12, builderContext);
                // Depends on the foreignLinks value set in onEnter, so the tree and the rendered
                // markup agree on whether this child exists.
                if (foreignLinks != null) {
                    Map<String, Object> childTemplateParameters14 = TemplateComponent.newParamsMap();
                    childTemplateParameters14.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    childTemplateParameters14.put("foreignLinks", foreignLinks);
                    TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent13;
                    if (currentTemplateComponent13 != null) {
                        String childTemplateName13 = "CompetitorLinks";
                        childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName13);
                        if (childTemplateComponent13 != null) {
                            childTemplateComponent13.setTemplateParameters(childTemplateParameters14);
                        } else {
                            childTemplateComponent13 = new CompetitorLinks_HtmlTemplateComponent((currentTemplateComponent13), childTemplateName13, childTemplateParameters14);
                        }
                        currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);
                    } else {
                        childTemplateComponent13 = new CompetitorLinks_HtmlTemplateComponent(childTemplateParameters14);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent13, builderContext);
                }
                // Visibility for non-guests in this layout gets only the issue, as in the fsi-mid
                // markup.
                if (!(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).isGuest())) {
                    Map<String, Object> childTemplateParameters15 = TemplateComponent.newParamsMap();
                    childTemplateParameters15.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
                    TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent14;
                    if (currentTemplateComponent14 != null) {
                        String childTemplateName14 = "iv";
                        childTemplateComponent14 = builderContext.getOldChildTemplateComponent(childTemplateName14);
                        if (childTemplateComponent14 != null) {
                            childTemplateComponent14.setTemplateParameters(childTemplateParameters15);
                        } else {
                            childTemplateComponent14 = new Visibility_HtmlTemplateComponent((currentTemplateComponent14), childTemplateName14, childTemplateParameters15);
                        }
                        currentTemplateComponent14.addChildTemplateComponent(childTemplateComponent14.getTemplateName(), childTemplateComponent14);
                    } else {
                        childTemplateComponent14 = new Visibility_HtmlTemplateComponent(childTemplateParameters15);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent14, builderContext);
                }
            }
        }
    }

    /**
     * Null-safe static reader: a null instance gives false rather than throwing, so false from
     * here can also mean that there was no instance.
     */
    public static boolean get$Edit(IssueContainer_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.edit;
        }
        return false;
    }

    /**
     * Writes edit and returns the value written. For example, set$Edit(c, true) returns true,
     * while set$Edit(null, true) changes nothing and returns false.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean set$Edit(IssueContainer_HtmlTemplateComponent instance, boolean value) {
        if (instance != null) {
            instance.edit = value;
            return value;
        }
        return false;
    }

    /**
     * Null-safe static reader for focusDescription; a null instance gives false.
     */
    public static boolean get$FocusDescription(IssueContainer_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.focusDescription;
        }
        return false;
    }

    /**
     * Writes focusDescription on a non-null instance and returns the value written; a null
     * instance is ignored and false is returned.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean set$FocusDescription(IssueContainer_HtmlTemplateComponent instance, boolean value) {
        if (instance != null) {
            instance.focusDescription = value;
            return value;
        }
        return false;
    }

    /**
     * Used by the script block to decide between the description widget and an empty set. For
     * example, null gives false, "" gives false and " " gives true, because only the length is
     * checked and whitespace is not trimmed.
     */
    public static boolean isNotEmpty_ehnzsg_a0a8a0a5a21a0a0a0a6a5a2a4(String text) {
        return text != null && text.length() > 0;
    }
}
