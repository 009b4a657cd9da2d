/*
 * Renders one issue as an item in an issue list and keeps it in step with the user's actions on
 * it. The item's state lives in its template parameter map. onEnter fills missing flags with
 * false, and renderTemplate and doBuildComponentTree read the edit flag to pick either a read-only
 * ViewIssue child or an edit layout of IssueSubcontent, an optional TagsPanel and EditIssue. The
 * toggle methods change flags and then call refreshIssue or redrawIssue, which queue an HTML
 * refresh of the whole item plus a JavaScript snippet that tells the page about the new state. An
 * entity listener is registered on the issue in onEnter and removed in onDestroy.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.fullScreenIssue.IssueSubcontent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.VerticalProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.ViewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Per-item state other than focus and summary mode is kept in the template parameter map, which is
 * also what gets copied into the children's parameters. The parent must supply issue, the Entity
 * every render and callback reads, and issueRefreshed, a one-argument callback that refreshIssue
 * invokes with that issue. filterData, issueLevel and attachActions are read when present, and the
 * boolean flags are defaulted by onEnter.
 */
public class IssueItem_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(IssueItem_HtmlTemplateComponent.class);
  /**
   * Created in onEnter for the current window and user, and handed back to removeListenerSafe in
   * onDestroy. Replacing it in between would make onDestroy pass a different instance from the one
   * that was registered.
   */
  private IEntityListener listener;
  private boolean hasError;
  /**
   * Whether the item is drawn as selected. Only redrawIssue writes it, and renderTemplate turns it
   * into the issue-selected class, so a redraw with focus false clears the highlight.
   */
  private boolean focused;
  /**
   * Copied from the request-scoped IssueRequestDataHolder by the before-render handler, so each
   * render uses the current request's summary mode. It selects the issueContainer_oneline class
   * and is passed to ViewIssue as summaryMode.
   */
  private boolean summaryMode;

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass to TemplateComponent, with null for the other. The two without a template name use
   * IssueItem.
   */
  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItem", templateParameters);
  }

  public IssueItem_HtmlTemplateComponent() {
    super(null, null, "IssueItem");
  }

  /**
   * Registers two click routes that both call toggleComments, a before-render hook that reads
   * summary mode, and the toggleExpandIssue method-call event. The widget lookups walk child
   * reference names, so they depend on the ref names used inside the ViewIssue subtree.
   */
  protected void initEventHandlers() {
    // The path vi, ip, t, ct leads to the widget holding toggleCommentsDiv; vi is the ref name
    // this component gives its ViewIssue child in view mode.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "ip"), "t"), "ct").getWidget("toggleCommentsDiv").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.toggleComments();
      }
    }));
    // A second route to the same toggle: the closeCommentsLink widget under vi, cs, ac. Closing
    // comments from inside the comment section therefore flips the same commentsExpanded flag.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vi"), "cs"), "ac").getWidget("closeCommentsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.toggleComments();
      }
    }));
    // Runs before each render, so summaryMode reflects the current request's holder. onEnter reads
    // the same holder once, for the commentsExpanded override.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        IssueItem_HtmlTemplateComponent.this.summaryMode = dto.isSummaryMode();
      }
    };
    // The client sends the marked state as the event parameter __param__marked. It is converted to
    // Boolean and stored as mark before the description is toggled.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExpandIssue")) {
      public void handle() {
        IssueItem_HtmlTemplateComponent.this.toggleExpandIssue((Boolean) ControllerOperations.getEventParameter("__param__marked", Boolean.class));
      }
    });
  }

  /**
   * Fills every missing flag with false so later code can unbox them with booleanValue without
   * null checks. A value the parent already set is left alone, except commentsExpanded in summary
   * mode.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if (getTemplateParameters().get("historyExpanded") == null) {
      getTemplateParameters().put("historyExpanded", false);
    }
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    if (getTemplateParameters().get("mark") == null) {
      getTemplateParameters().put("mark", false);
    }
    if (getTemplateParameters().get("draggable") == null) {
      getTemplateParameters().put("draggable", false);
    }
    // When ponaehal is true, renderTemplate adds the issue-unrelated class and the localized
    // IssueItem.This_issue_does_not_match_a_search_criteria title.
    if (getTemplateParameters().get("ponaehal") == null) {
      getTemplateParameters().put("ponaehal", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // In summary mode comments are forced closed even if the parent passed commentsExpanded true,
    // which overrides the default step above.
    if (IssueRequestDataHolder.get().isSummaryMode()) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    // The listener receives the request's window id and the current user at entry time, then is
    // registered on the entity held in the issue parameter.
    this.listener = new IssueItemListener(this, WindowManager.getWindowManager().getRequestWindowId(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    EventsMultiplexerLegacy.getInstance().addListener(((Entity) getTemplateParameters().get("issue")), this.listener);
  }

  /**
   * Removal runs in try with super.onDestroy in finally, so the base teardown still happens if
   * removing the listener throws.
   */
  protected void onDestroy() {
    try {
      EventsMultiplexerLegacy.removeListenerSafe(((Entity) getTemplateParameters().get("issue")), this.listener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the outer issueContainer div, then either the edit layout or the ViewIssue child,
   * depending on edit. The branch taken here must match doBuildComponentTree, since both create
   * children under the same ref names s, tp, ei and vi.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from this component's full labeled input name for issueContainer. It is
    // passed to setRefreshElementId before anything is written, so it is set even when
    // tryRenderHidden ends the render early.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written for this
    // item.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title is empty unless ponaehal is true.
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ponaehal")).booleanValue() ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem.This_issue_does_not_match_a_search_criteria", new Object[]{builderContext}) : ""));
    builderContext.append("\"");
    // Class tokens are appended one by one with a space after each slot, so a skipped token still
    // leaves its space. Example: edit, summaryMode, ponaehal and mark false, descriptionExpanded
    // true, not resolved, focused true and level style L give issueContainer, three spaces,
    // sort-item issue-expanded, two spaces, issue-selected L, and two trailing spaces.
    builderContext.append(" class=\"");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")).booleanValue()) {
      builderContext.append("issueContainer");
    }
    builderContext.append(" ");
    if (this.summaryMode) {
      builderContext.append("issueContainer_oneline");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ponaehal")).booleanValue()) {
      builderContext.append("issue-unrelated");
    }
    builderContext.append(" sort-item ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")).booleanValue()) {
      builderContext.append("issue-expanded");
    }
    builderContext.append(" ");
    // Resolution is asked of the persistent Issue class for the issue entity on every render, so
    // the resolved class follows the stored issue rather than a template flag.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("resolved");
    }
    builderContext.append(" ");
    if (this.focused) {
      builderContext.append("issue-selected");
    }
    builderContext.append(" ");
    // issueLevel is passed as an Integer to HierarchyUtil.getLevelStyle, and the result is written
    // as one more class token.
    builderContext.append(HierarchyUtil.getLevelStyle(((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel"))));
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark")).booleanValue()) {
      builderContext.append("marked");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")).booleanValue()) {
      builderContext.append("listEditIssue");
    }
    builderContext.append("\"");
    // iid carries the issue converted to a string by the typeConvertManager bean. redrawIssue
    // sends the same conversion to commonController.issueRedrawn.
    builderContext.append(" iid=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Edit layout: an editMode div holding the IssueSubcontent child s, followed by a nested
    // center div with the optional TagsPanel tp and the EditIssue child ei.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")).booleanValue()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"editMode\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each child goes through the same steps. The child the builder context kept from the
      // previous build under the ref name is reused, or a new one is created. It gets the fresh
      // parameter map and its ref name, is attached to the current component, and is then rendered
      // in place.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("fsi", true);
      // These callbacks are created anew on each render and bound to this item, which is the
      // current template component while it renders. IssueSubcontent calls them to refresh the
      // whole item on a project change or to flip the property panel.
      childTemplateParameters.put("onProjectChange", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectChange());
      childTemplateParameters.put("onFlipProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "s";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("s");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<div class=\"center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The tags panel is built only when allowRegularUiUpdate is false.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")).booleanValue()) {
        Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // The folder is the filter folder from the current user's general profile, looked up again
        // on each render.
        childTemplateParameters1.put("folder", ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getFilterFolder());
        childTemplateParameters1.put("fsi", true);
        childTemplateParameters1.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        childTemplateParameters1.put("css", "tag-list_fsi");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "tp";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("tp");
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
      // EditIssue receives onEditFinish, which saves or reverts and then toggles edit mode. It
      // also receives refreshProperties, which redraws only the vertical properties panel under s.
      Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters1.put("onEditFinish", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      childTemplateParameters1.put("refreshProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
      childTemplateParameters1.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "ei";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("ei");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // View layout: a single ViewIssue child vi that receives the expansion flags, drag and
      // summary settings, the filter data and the attachment actions.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      childTemplateParameters.put("descriptionExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
      childTemplateParameters.put("commentsExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
      childTemplateParameters.put("draggable", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable")));
      childTemplateParameters.put("summaryMode", this.summaryMode);
      // The parent's attachActions parameter is passed on under the key attachmentActions.
      childTemplateParameters.put("attachmentActions", ((TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ViewIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("vi");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the outer issueContainer div opened above, in both branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup. The edit flag picks s, tp
   * and ei, or vi, with the same parameter maps, and buildComponentTree then descends into each
   * child. Unlike renderTemplate, it sets no ref names and, with no current component, uses the
   * children's map-only constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit")).booleanValue()) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("fsi", true);
      childTemplateParameters.put("onProjectChange", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectChange());
      childTemplateParameters.put("onFlipProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "s";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A child kept from the previous build is reused with the new parameters, so the same
        // instance and its fields carry over; only a missing one is constructed.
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
      // Same rule as in renderTemplate: the TagsPanel child exists only when allowRegularUiUpdate
      // is false, so both methods agree on which children exist.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")).booleanValue()) {
        Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters1.put("folder", ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getFilterFolder());
        childTemplateParameters1.put("fsi", true);
        childTemplateParameters1.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        childTemplateParameters1.put("css", "tag-list_fsi");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "tp";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new TagsPanel_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
      // EditIssue is always built in edit mode, after the optional tags panel, matching the order
      // used when rendering.
      Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
      childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters1.put("onEditFinish", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
      childTemplateParameters1.put("refreshProperties", ((IssueItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
      childTemplateParameters1.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "ei";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      childTemplateParameters.put("descriptionExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
      childTemplateParameters.put("commentsExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
      childTemplateParameters.put("draggable", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable")));
      childTemplateParameters.put("summaryMode", this.summaryMode);
      childTemplateParameters.put("attachmentActions", ((TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ViewIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Records the marked state first, then flips the description. An expanded item is collapsed,
   * which also closes comments, and a collapsed one is expanded. Either way the item is refreshed
   * with focus.
   */
  private void toggleExpandIssue(boolean marked) {
    getTemplateParameters().put("mark", marked);
    if (((Boolean) getTemplateParameters().get("descriptionExpanded")).booleanValue()) {
      collapseDescription();
    } else {
      expandDescription();
    }
  }

  /**
   * Access is checked first, using the issue's UPDATE accessibility and a localized no-access
   * message, before any flag is flipped. Then edit is inverted, the item is refreshed with focus,
   * and a script tells the client the new mode.
   */
  public void toggleEditMode() {
    ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) IssueItem_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.UPDATE, ((Entity) IssueItem_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem_TemplateController.You_have_no_access_rights_to_edit_this_issue", new Object[0]), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // The flag is flipped before refreshIssue, so the re-render takes the other layout and the
    // script below reports the new value. If edit was false, the client receives
    // issues.toggleEditMode(true);.
    getTemplateParameters().put("edit", Boolean.valueOf(!((Boolean) getTemplateParameters().get("edit")).booleanValue()));
    refreshIssue(false, true);
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("issues.toggleEditMode(");
        builderContext.append(Boolean.toString(((Boolean) IssueItem_HtmlTemplateComponent.this.getTemplateParameters().get("edit")).booleanValue()));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Expanding only sets descriptionExpanded; comments keep whatever state they had.
   */
  private void expandDescription() {
    getTemplateParameters().put("descriptionExpanded", true);
    refreshIssue(false, true);
  }

  /**
   * Collapsing also closes comments, so reopening the description starts with comments closed
   * unless they are toggled in between.
   */
  private void collapseDescription() {
    getTemplateParameters().put("descriptionExpanded", false);
    getTemplateParameters().put("commentsExpanded", false);
    refreshIssue(false, true);
  }

  /**
   * Flips commentsExpanded whether or not the description is expanded, then refreshes with focus.
   * Both click handlers registered in initEventHandlers land here.
   */
  public void toggleComments() {
    getTemplateParameters().put("commentsExpanded", Boolean.valueOf(!((Boolean) getTemplateParameters().get("commentsExpanded")).booleanValue()));
    refreshIssue(false, true);
  }

  /**
   * Optionally marks the last attachment for outlining, redraws with the given focus, and finally
   * calls the parent's issueRefreshed callback with the issue. The outline flag is set on an
   * attachment panel found through the current children, so those children must exist from the
   * last build.
   */
  public void refreshIssue(boolean outlineLastAttachment, boolean focus) {
    if (outlineLastAttachment) {
      if (((Boolean) getTemplateParameters().get("edit")).booleanValue()) {
        // In edit mode the attachment panel is the child atch of the EditIssue child ei.
        AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ei"))).get("atch")), true);
      } else {
        // In view mode the outline is requested only when the description is expanded, through the
        // child atchs of the ViewIssue child vi.
        if (((Boolean) getTemplateParameters().get("descriptionExpanded")).booleanValue()) {
          AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi"))).get("atchs")), true);
        }
      }
    }
    // redrawIssue queues this item's responses first; the issueRefreshed callback runs after it,
    // so the parent reacts once those responses are added.
    redrawIssue(focus);
    ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("issueRefreshed")).invoke(((Entity) getTemplateParameters().get("issue")));
  }

  /**
   * Prepares the state the next render reads, queues an HTML refresh of this component, then
   * queues a script for the client. Example: with edit false and focus true, the script sets
   * editMode to false, skips showing the container's children, and calls
   * commonController.issueRedrawn with the issue string, true and editMode.
   */
  void redrawIssue(Boolean focus) {
    if (log.isDebugEnabled()) {
      log.debug("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getId(((Entity) getTemplateParameters().get("issue"))) + "] Redraw. Focus: " + focus);
    }
    // filterData is optional; when present, its user objects are cleared before the re-render.
    if (((FilterData) getTemplateParameters().get("filterData")) != null) {
      ((FilterData) getTemplateParameters().get("filterData")).clearUserObjects();
    }
    // When a ViewIssue child is registered, its own parameter map is also given the current
    // descriptionExpanded; the null check covers the case where no vi child is registered.
    if (((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")) != null) {
      ((ViewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vi")).getTemplateParameters().put("descriptionExpanded", ((Boolean) getTemplateParameters().get("descriptionExpanded")));
    }
    // Set here, ahead of the refresh, because renderTemplate reads it for the issue-selected
    // class.
    this.focused = focus.booleanValue();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // The issueContainer widget id and the issue string go through JsStringUtil.stringLiteral, so
    // they can sit inside the double-quoted script arguments.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var editMode = ");
        builderContext.append(Boolean.toString(((Boolean) IssueItem_HtmlTemplateComponent.this.getTemplateParameters().get("edit")).booleanValue()));
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The && short-circuit means the container's children are shown only when editMode is
        // true.
        builderContext.append("editMode && $(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
        builderContext.append("\", [])).children().show();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var item = commonController.issueRedrawn(\"");
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) IssueItem_HtmlTemplateComponent.this.getTemplateParameters().get("issue")))));
        builderContext.append("\", ");
        builderContext.append(Boolean.toString(focus.booleanValue()));
        builderContext.append(", editMode);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Resets description, comments, history and edit to false and redraws without focus. Mark,
   * draggable and the other flags keep their values, and unlike refreshIssue, the issueRefreshed
   * callback is not invoked.
   */
  public void closeIssue() {
    getTemplateParameters().put("descriptionExpanded", false);
    getTemplateParameters().put("commentsExpanded", false);
    getTemplateParameters().put("historyExpanded", false);
    getTemplateParameters().put("edit", false);
    redrawIssue(false);
  }

  /**
   * Returns the callback EditIssue calls when editing ends. With submit true, it checks UPDATE
   * access for the current user and flushes the transient session; with false, it reverts the
   * session. Both paths then call toggleEditMode, which flips edit back.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {
    final IssueItem_HtmlTemplateComponent t = this;
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean submit) {
        if (submit.booleanValue()) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
            public Boolean invoke(Entity it) {
              // This check passes the user entity it to isAccessible along with the issue, unlike
              // the two-argument form used in toggleEditMode.
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) t.getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.UPDATE, it, ((Entity) t.getTemplateParameters().get("issue")));
            }
          }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem_TemplateController.You_have_no_rights_to_update_this_issues", new Object[0]), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
          // Pending changes of the current transient session are written here; the cancel branch
          // discards them with revert instead.
          DnqUtils.getCurrentTransientSession().flush();
        } else {
          DnqUtils.getCurrentTransientSession().revert();
        }
        // toggleEditMode runs on both paths, so even a cancel passes through its UPDATE access
        // check before edit is flipped.
        t.toggleEditMode();
      }
    };
  }

  /**
   * Queues a script on this item's container. With a FieldRequiredException, it prepends a
   * localized not-saved notice carrying the exception message, behind a condition on an existing
   * issue-is-not-saved child. With null, it removes such notices.
   */
  private void setIssueSavedState(FieldRequiredException fre) {
    if (fre != null) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var mainDiv = $(cr.findGlobal(\"");
          // This item is passed to ContentBuilder.toString, and the script looks up the
          // issueContainer widget of the current component to locate the outer div.
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("if (mainDiv.children(\".\" + \"issue-is-not-saved\").empty()) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("mainDiv.prepend(\"");
          // Markup written between saveBuffer and restoreBuffer is escaped as a string literal,
          // because it becomes the quoted argument of mainDiv.prepend.
          builderContext.saveBuffer();
          builderContext.append("<div");
          builderContext.append(" class=\"issue-is-not-saved\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueItem_TemplateController.Issue_is_not_saved_{message}", builderContext, new Object[]{fre.getMessage()});
          builderContext.append("</div>");
          builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      // With null, every direct child of the container that carries the issue-is-not-saved class
      // is removed.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var mainDiv = $(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueContainer"))));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("mainDiv.children(\".\" + \"issue-is-not-saved\").remove();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Returns a callback that ignores its Boolean argument and refreshes only the VerticalProperties
   * child vp inside the IssueSubcontent child s. It therefore relies on the edit layout, where s
   * exists.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> refreshProperties() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean r) {
        Widget.addCommandResponseSafe(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s"))).get("vp")), HtmlTemplate.refresh(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s"))).get("vp"))));
      }
    };
  }

  /**
   * Callback given to IssueSubcontent as onProjectChange. It refreshes the whole item with focus
   * and no attachment outline, which also fires issueRefreshed.
   */
  private _FunctionTypes._void_P0_E0 projectChange() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueItem_HtmlTemplateComponent.this.refreshIssue(false, true);
      }
    };
  }

  /**
   * Callback given to IssueSubcontent as onFlipProperties. It refreshes only the s child, not the
   * whole item, and then queues a script that toggles toolbar_left-pos on every element with the
   * issues-toolbar class.
   */
  private _FunctionTypes._void_P0_E0 onFlipProperties() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s")), HtmlTemplate.refresh(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueItem_HtmlTemplateComponent.this).get("s"))));
        IssueItem_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(\".issues-toolbar\").toggleClass(\"toolbar_left-pos\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueItem_HtmlTemplateComponent.this)));
      }
    };
  }
}
