/*
 * Renders an in-place editor for an issue's summary, description and Markdown flag, plus a project
 * combobox when the current user may create issues in at least one project. onEnter fills in
 * parameter defaults, loads the projects the user may create issues in, and copies the issue's
 * text into the summary, description and usesMarkdown fields. renderTemplate and
 * doBuildComponentTree then emit HTML and child components from those fields. Browser events come
 * back through the handlers set up in initEventHandlers: the Markdown checkbox refreshes the
 * markup help child, the combobox asks getprojectData for its entries, and the save call stores
 * draft text and hands all three values to the required onChange callback. applyChangesToIssue,
 * reloadText and reloadAndUpdate move values between the issue entity, the fields and the browser
 * inputs.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftsProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The "issue" template parameter is read by almost every method. The "onChange" parameter is
 * checked in onEnter and called by save. "allowRegularUiUpdate" and "focusDescription" are read as
 * Booleans, so they must be filled in by onEnter before rendering.
 */
public class EditIssueText_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Working copy of the summary shown in the summary textarea. reloadText, save and
   * applyChangesToIssue set it; clearAndRefresh sets it to null.
   */
  private String summary;
  /**
   * Working copy of the description. It is read from the issue as a blob string and written back
   * as a blob, unlike the plain summary property.
   */
  private String description;
  /**
   * Set by beforeRenderHandler before each render. It chooses between the plain Summary label and
   * the Watches and IssueId children. It also decides whether getProject may move an archived
   * draft to another project.
   */
  private boolean isDraft;
  /**
   * Primitive flag. reloadText unboxes the issue's usesMarkdown property into it, so that property
   * must be non-null whenever reloadText runs.
   */
  private boolean usesMarkdown;
  /**
   * Projects where the current user holds CREATE_ISSUE, loaded only in onEnter. The project row
   * renders only if this list is non-empty, and getprojectData uses it as the source for the
   * combobox.
   */
  private List<Entity> projects;

  /**
   * Child-component constructor: passes a null action controller and keeps the caller's template
   * name and parameters.
   */
  public EditIssueText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor with an action controller and no parent component.
   */
  public EditIssueText_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors use the fixed template name "EditIssueText" with no controller or
   * parent.
   */
  public EditIssueText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssueText", templateParameters);
  }

  public EditIssueText_HtmlTemplateComponent() {
    super(null, null, "EditIssueText");
  }

  /**
   * Registers the before-render hook and three event handlers. The widget names used here
   * ("markdownToggle", "project") and the "methodCall_save" event path must match the names
   * written into the markup by renderTemplate.
   */
  protected void initEventHandlers() {
    // Runs before every render, so renderTemplate, doBuildComponentTree and getProject see the
    // issue's current draft status rather than a value cached at onEnter.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        isDraft = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue"));
      }
    };
    // Click on the Markdown checkbox: reads the checkbox's submitted value into the markupHelp
    // child's "usesMarkdown" parameter and queues a refresh of that child only. The usesMarkdown
    // field is not changed, so a later full render of this component rebuilds the child's
    // parameter from the field and discards the toggled value.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("markdownToggle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((MarkupHelp_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditIssueText_HtmlTemplateComponent.this).get("markupHelp")).getTemplateParameters().put("usesMarkdown", ControllerOperations.getLabeledInputValue(EditIssueText_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("markdownToggle")).getWidgetId(), Boolean.class));
        Widget.addCommandResponseSafe(((MarkupHelp_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditIssueText_HtmlTemplateComponent.this).get("markupHelp")), HtmlTemplate.refresh(((MarkupHelp_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditIssueText_HtmlTemplateComponent.this).get("markupHelp"))));
      }
    }));
    // Load event of the project combobox. It passes the "prefix" and "skip" event parameters to
    // getprojectData and returns the generated script as a JavaScript eval response for the
    // browser to run.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("project").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        String data = EditIssueText_HtmlTemplateComponent.this.getprojectData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        EditIssueText_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Save call from the client. It takes three named parameters; "__param___usesMarkdown" must be
    // present, because its Boolean is unboxed into save's primitive boolean parameter.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        EditIssueText_HtmlTemplateComponent.this.save((String)ControllerOperations.getEventParameter("__param___summary", String.class), (String)ControllerOperations.getEventParameter("__param___description", String.class), (Boolean)ControllerOperations.getEventParameter("__param___usesMarkdown", Boolean.class));
      }
    });
  }

  /**
   * Entry point for a fresh editor. It runs in this order: parameter defaults, project list, the
   * onChange check, then reloadText. The defaults below keep the Boolean casts and unboxing in
   * renderTemplate and doBuildComponentTree from ever meeting null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("focusDescription") == null) {
      getTemplateParameters().put("focusDescription", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Loaded once per entry and reused by every render and every combobox load. A permission
    // change shows only after onEnter runs again.
    projects = ((Security)ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), Permission.CREATE_ISSUE, false);
    // onChange is required because save calls it with no null check. Throwing here stops the
    // component before any text is loaded.
    if ((_FunctionTypes._void_P3_E0)getTemplateParameters().get("onChange") == null) {
      throw new IllegalArgumentException();
    }
    // Copies the issue's current summary, description and Markdown flag into the fields, so the
    // first render shows stored values.
    this.reloadText();
  }

  /**
   * Writes the editor markup in a fixed order. The outer div comes first, then the optional
   * project row and the label row, which holds either the Summary label or the Watches and IssueId
   * children, plus the optional tags panel. After that come the summary textarea, the link panel,
   * the markup help with the description title, the description textarea, the Markdown checkbox,
   * and one delayed focus script.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is resolved through ParameterUtil from "id", with the full labeled name of
    // editIssueText as the fallback. It is registered as the refresh element, so
    // HtmlTemplate.refresh on this component targets this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"));
    setRefreshElementId(id);
    // tryRenderHidden can finish the output on its own; when it returns true, nothing below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"))));
    builderContext.append("\"");
    builderContext.append(" class=\"edit-issue-form ");
    // The optional "cssClass" parameter is appended after the base class. A null value leaves just
    // "edit-issue-form " with a trailing space.
    builderContext.append((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") != null ? (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The project row appears only if the user may create issues in at least one project. This
    // branch is also the only place during rendering that calls getProject.
    if (!projects.isEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"edit-issue-form__i__label ");
      // When regular UI updates are off, the project label gets the "_first" modifier class.
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("edit-issue-form__i__label_first");
      }
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueText.Project", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"edit-issue-form__i__field\">");
      // The project input is registered with getProject() as its value, and the returned entity
      // drives the rendered combobox. Calling getProject here can reassign an archived draft's
      // project as a side effect of rendering.
      final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getProject()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("project"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
      builderContext.append("\"");
      // The "local" attribute and the hidden comboboxList below carry the full project list
      // inline. The _valueId and valueId attributes hold the entity's converted string form.
      builderContext.append(" class=\"combobox edit-issue-form__i__project\" customClass=\"edit-issue-form__i__project\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\" nocircle=\"true\"");
      builderContext.append(" local=\"true\"");
      builderContext.append("><div class=\"inputWrapper\"><input tabindex=\"");
      builderContext.append(HtmlStringUtil.html(10));
      builderContext.append("\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null project marks the input as empty and renders an empty text value.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Shows the project's name, falling back to IssueFolderImpl.getNullName() when the name
      // property is unset; the result is HTML-escaped.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity $it) {return (String)PrimitiveAssociationSemantics.get($it, "name", String.class, IssueFolderImpl.getNullName());}}.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a>");
      builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
      // Embeds the initial list script for all projects, HTML-escaped inside the hidden div. The
      // empty prefix and null skip are the same arguments type the Load handler forwards.
      builderContext.append(HtmlStringUtil.html(((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getprojectData("", null)));
      builderContext.append("</div>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The label row above the summary holds either the Summary caption or the watch and id
    // children, followed by the optional tags panel.
    builderContext.append("<div class=\"edit-issue-form__i__label edit-issue-form__i__label_id\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Drafts get a plain localized "Summary" caption. Other issues show the Watches toggle ("w")
    // and the issue id ("ii") styled with "edit-issue-form__i__id".
    if (((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDraft) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueText.Summary", builderContext);
    } else {
      {
        // Child pattern used for every child here: reuse the previous render's child with the same
        // ref name and give it fresh parameters, or create one. Then set its ref name, register it
        // under the parent and build it. Reusing keeps the child's state across re-renders.
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("w");
          if (childTemplateComponent == null) {
            childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, "w", templateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(templateParameters);
          }
        } else {
          // Without a current component the child is built detached, with no parent or name.
          childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, templateParameters);
        }
        childTemplateComponent.setRefName("w");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        templateParameters.put("css", "edit-issue-form__i__id");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("ii");
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, "ii", templateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(templateParameters);
          }
        } else {
          childTemplateComponent = new IssueId_HtmlTemplateComponent(null, null, null, templateParameters);
        }
        childTemplateComponent.setRefName("ii");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // The tags panel appears only when regular UI updates are allowed.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      {
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // The tags panel gets the current user's general profile filter folder. The
        // "refreshDraftMessage" callback is passed as "tagRemoved", "fsi" is false, and the
        // allowRegularUiUpdate flag is passed down.
        templateParameters.put("folder", ((UserProfileService)ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getFilterFolder());
        templateParameters.put("tagRemoved", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage"));
        templateParameters.put("fsi", false);
        templateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters.put("css", "tag-list_edit");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("tp");
          if (childTemplateComponent == null) {
            childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, "tp", templateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(templateParameters);
          }
        } else {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent(null, null, null, templateParameters);
        }
        childTemplateComponent.setRefName("tp");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__field\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Summary textarea with a single row. Tab indexes 10, 11 and 12 order focus as project
    // combobox, then summary, then description.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summary"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html(1));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(11));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input edit-issue-form__i__summary\"");
    builderContext.append(">");
    // The textarea body is the value registered for the "summary" input, seeded with the summary
    // field and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(summary), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    {
      // The link panel ("lp") is always rendered, whatever the draft status or UI-update flag,
      // with the "edit-issue-form__i_block" class.
      Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
      templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      templateParameters.put("cssClass", "edit-issue-form__i_block");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("lp");
        if (childTemplateComponent == null) {
          childTemplateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, "lp", templateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        childTemplateComponent = new LinkPanel_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      childTemplateComponent.setRefName("lp");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__label\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
      // markupHelp's "usesMarkdown" is set from the field on every render. This overrides anything
      // the checkbox click handler stored in the child's parameters.
      templateParameters.put("usesMarkdown", usesMarkdown);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("markupHelp");
        if (childTemplateComponent == null) {
          childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(currentTemplateComponent, "markupHelp", templateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      childTemplateComponent.setRefName("markupHelp");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    // The localized description caption follows the markup help inside the same label div.
    builderContext.append(HtmlStringUtil.html(((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDescriptionTitle()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__field\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(12));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input edit-issue-form__i__description username-suggest\"");
    builderContext.append(">");
    // The description textarea body is the value registered for the "description" input, seeded
    // with the description field and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(description), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"markdown-checkbox-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input edit-issue-form__i__md_checkbox\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is rendered checked when the value registered for "markdownToggle", seeded with
    // usesMarkdown, converts to true through InputUtil.toBoolean.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(usesMarkdown), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the markdownToggle id, so clicking the label toggles the
    // checkbox.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueText.use_Markdown", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Exactly one focus script is emitted, each delayed 22 ms with setTimeout. The project
    // combobox wins when focusToProject is true. Otherwise the description gets focus if
    // "focusDescription" is true, and the summary gets it in all other cases.
    if (((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).focusToProject()) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the "__JAVASCRIPT_CONTENT__" block rather than inline markup. The
      // widget id is escaped as a JavaScript string literal.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    } else if ((Boolean)((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("focusDescription")) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "description"))));
      builderContext.append("\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    } else {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summary"))));
      builderContext.append("\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate, without output, under the same ref names "w",
   * "ii", "tp", "lp" and "markupHelp". Its conditions on isDraft and allowRegularUiUpdate must
   * match renderTemplate, or the tree and the rendered markup would hold different children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Reads the isDraft field as last set by beforeRenderHandler; non-drafts get the watch toggle
    // and issue id children.
    if (!((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDraft) {
      {
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("w");
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, "w", templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component the child is created through its map-only constructor and is
          // not registered anywhere.
          childTemplateComponent = new Watches_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        templateParameters.put("css", "edit-issue-form__i__id");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("ii");
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, "ii", templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueId_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Same condition as the tags panel in renderTemplate, with the same parameters, so a reused
    // "tp" child gets identical settings on both passes.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      {
        Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
        templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        templateParameters.put("folder", ((UserProfileService)ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getFilterFolder());
        templateParameters.put("tagRemoved", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage"));
        templateParameters.put("fsi", false);
        templateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        templateParameters.put("css", "tag-list_edit");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("tp");
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, "tp", templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // The link panel child is always built, matching its unconditional render.
      Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
      templateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      templateParameters.put("cssClass", "edit-issue-form__i_block");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("lp");
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          childTemplateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, "lp", templateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new LinkPanel_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> templateParameters = TemplateComponent.newParamsMap();
      // Copies the current usesMarkdown field into markupHelp, the same value renderTemplate
      // passes.
      templateParameters.put("usesMarkdown", usesMarkdown);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("markupHelp");
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(templateParameters);
        } else {
          childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(currentTemplateComponent, "markupHelp", templateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new MarkupHelp_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Writes the submitted form values straight into the issue, for drafts and non-drafts alike. It
   * does nothing once the issue parameter is null, for example after dispose. The fields are
   * updated first so that get and later renders show what was stored.
   */
  public void applyChangesToIssue() {
    if (EntityOperations.equals((Entity)getTemplateParameters().get("issue"), null)) {
      return;
    }
    this.summary = (String)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("summary")).getWidgetId(), String.class);
    this.description = (String)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("description")).getWidgetId(), String.class);
    // The submitted checkbox value is unboxed into the primitive field, so it must be non-null.
    this.usesMarkdown = (Boolean)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("markdownToggle")).getWidgetId(), Boolean.class);
    PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("issue"), "summary", summary, String.class);
    // The description goes through the blob setter setBlobWithFixedNewlines, while summary and
    // usesMarkdown are plain property writes.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines((Entity)getTemplateParameters().get("issue"), "description", this.description);
    PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("issue"), "usesMarkdown", this.usesMarkdown, Boolean.class);
  }

  /**
   * Compares the three submitted inputs with the issue's stored values without writing anything;
   * the Markdown flag counts as a change too. Comparisons are null-safe. A stored summary "Bug"
   * against a submitted "Bug " reports a change, while null against null does not.
   */
  public boolean summaryOrDescriptionHasChange() {
    return !(EditIssueText_HtmlTemplateComponent.equalsSummary(PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("issue"), "summary", String.class, null), ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("summary")).getWidgetId(), String.class))) || !(EditIssueText_HtmlTemplateComponent.equalsDescription(PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description"), ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("description")).getWidgetId(), String.class))) || !(EditIssueText_HtmlTemplateComponent.equalsUsesMarkdown(PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null), ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("markdownToggle")).getWidgetId(), Boolean.class)));
  }

  /**
   * Empties the summary and description working copies, leaving usesMarkdown unchanged, and queues
   * a full refresh of this component, which renders from the emptied fields.
   */
  public void clearAndRefresh() {
    summary = null;
    description = null;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Overwrites the three fields with the issue's stored values, dropping any edits held only in
   * the fields. It requires the "issue" parameter to be non-null.
   */
  public void reloadText() {
    this.summary = (String)PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("issue"), "summary", String.class, null);
    this.description = PrimitiveAssociationSemantics.getBlobAsString((Entity)getTemplateParameters().get("issue"), "description");
    this.usesMarkdown = (Boolean)PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null);
  }

  /**
   * Reloads from the issue and sends a script that sets the three browser inputs' values in place,
   * without re-rendering the component.
   */
  public void reloadAndUpdate() {
    reloadText();
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summary"))));
        builderContext.append("\", [])).val(\"");
        // Each value is escaped as a JavaScript string literal inside the double quotes. The
        // Markdown flag is sent as its Boolean string form, e.g. "true".
        builderContext.append(JsStringUtil.stringLiteral(summary));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "description"))));
        builderContext.append("\", [])).val(\"");
        builderContext.append(JsStringUtil.stringLiteral(description));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
        builderContext.append("\", [])).val(\"");
        builderContext.append(JsStringUtil.stringLiteral(Boolean.valueOf(usesMarkdown)));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Returns the fields as a triple (summary, description, usesMarkdown). The values are those from
   * the last reload, save or apply, not unsaved text still in the browser.
   */
  public Tuples._3<String, String, Boolean> get() {
    return MultiTuple.from(summary, description, usesMarkdown);
  }

  /**
   * Drops the issue reference; afterwards save and applyChangesToIssue return early because they
   * check for a null issue.
   */
  public void dispose() {
    getTemplateParameters().put("issue", null);
  }

  /**
   * Decides whether the project combobox gets initial focus. Non-drafts need more than one
   * creatable project. Drafts also need their initial project to be null or to differ from the
   * issue's current project. Example: a draft with three creatable projects whose project equals
   * its initial project gives false, so focus falls to description or summary.
   */
  private boolean focusToProject() {
    // Counts projects with a separate getProjectsUnordered query instead of the projects field;
    // with exactly one project the combobox is never focused.
    boolean moreThanOneProjectAvailable = ((Security)ServiceLocator.getBean("security")).getProjectsUnordered(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), Permission.CREATE_ISSUE, false).size() > 1;
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue"))) {
      Entity draftInitialProject = new DraftsProvider(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()).getDraftInitialProject();
      boolean filterProject = EntityOperations.equals(draftInitialProject, null) || !EntityOperations.equals(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project"), draftInitialProject);
      // The isDraft check repeats the enclosing condition, so inside this branch the result
      // depends on filterProject and the project count.
      return ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue")) && filterProject && moreThanOneProjectAvailable;
    }
    return moreThanOneProjectAvailable;
  }

  /**
   * Takes the values sent by the client and always ends by passing them to onChange. It returns
   * early, without calling onChange, once the issue is null. Only drafts are written here; for
   * other issues, storing the text is left to the callback.
   */
  private void save(String _summary, String _description, boolean _usesMarkdown) {
    if (EntityOperations.equals((Entity)getTemplateParameters().get("issue"), null)) {
      return;
    }
    summary = _summary;
    description = _description;
    usesMarkdown = _usesMarkdown;
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue"))) {
      PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("issue"), "usesMarkdown", this.usesMarkdown, Boolean.class);
      ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).setSummaryAndDescription(this.summary, this.description, (Entity)getTemplateParameters().get("issue"));
      // Flushes the transient session so the draft's new text and flag are stored before onChange
      // runs.
      DnqUtils.getCurrentTransientSession().flush();
    }
    ((_FunctionTypes._void_P3_E0)getTemplateParameters().get("onChange")).invoke(summary, description, usesMarkdown);
  }

  /**
   * Returns the issue's project. For a draft whose project is archived, it first moves the issue
   * to the first project in a fresh CREATE_ISSUE list. That list must be non-empty; renderTemplate
   * calls this only when the projects field is non-empty. A draft must have a project whose
   * archived value is non-null, since the Boolean is unboxed.
   */
  private Entity getProject() {
    if (this.isDraft && (Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project"), "archived", Boolean.class, null)) {
      AggregationAssociationSemantics.setManyToOne(((Security)ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), Permission.CREATE_ISSUE, false).get(0), "issues", "project", (Entity)getTemplateParameters().get("issue"));
    }
    return AssociationSemantics.getToOne((Entity)getTemplateParameters().get("issue"), "project");
  }

  /**
   * Localized caption for the description textarea; renderTemplate HTML-escapes it when writing.
   */
  private String getDescriptionTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssueText.Description");
  }

  /**
   * Builds a script that fills array a with one {text, id, empty: false} entry per project and
   * passes it to update on the project combobox widget. from starts at 0 and to at the list size,
   * so every project is emitted. For projects "Alpha" and "Beta" the output is var a = [{text:
   * "Alpha", ...},{text: "Beta", ...}]; followed by the update call.
   */
  public String getprojectData(String prefix, Integer skip) {
    Iterable<Entity> records = projects;
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The size of the cached projects list becomes both the loop limit and the starting
    // bookkeeping value.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity $it) {return (String)PrimitiveAssociationSemantics.get($it, "name", String.class, IssueFolderImpl.getNullName());}};
        int count = 0;
        // Skipping from.value records, which is 0 here, starts at the first project. The loop
        // stops after to.value entries or when the records run out.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity record = iter.next();
          // Writes a comma before every entry except the first, so the array literal stays valid
          // for zero, one or many projects.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // The entry text is the project name, using the null-name fallback when it is unset,
          // escaped as a JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(record)));
          builderContext.append("\", id: \"");
          // The entry id is the entity's string form from the typeConvertManager bean, also
          // escaped as a literal.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(record)));
          builderContext.append("\", empty: false}");
        }
        // Bookkeeping after the loop. If records remain, size becomes to; otherwise size is from
        // plus count and exactSize becomes true. With 5 projects, from 0 and to 5, all 5 are
        // written, nothing remains, and size ends at 5. These values live only inside this call.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-safe equality used by summaryOrDescriptionHasChange: null matches only null. (null,
   * false) gives false, and (true, true) gives true.
   */
  private static boolean equalsUsesMarkdown(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  /**
   * Same null-safe rule for the stored and submitted summary: ("Bug", "Bug") gives true, and
   * (null, "") gives false.
   */
  private static boolean equalsSummary(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  /**
   * Same null-safe rule for the description blob string compared with the submitted description
   * text.
   */
  private static boolean equalsDescription(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
