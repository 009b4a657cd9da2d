/*
 * Renders an issue's vertical property panel as an HTML table with a project row, one row per
 * custom field, an optional "by" footer and page scripts. onEnter fills in missing boolean
 * parameters and loads the projects the current user may create issues in. The before-render
 * handler then resets per-render state and reads the issue's project name, and renderTemplate
 * writes the markup and builds child components. doBuildComponentTree creates the same children in
 * the same order but writes no markup. The project combobox gets its option list from
 * getissueProjectData, both inline at render time and on the widget's Load event; its change event
 * moves the issue to the chosen project.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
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
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every render path casts the issue template parameter to Entity and passes it on, so the caller
 * must supply it. The optional parameters are fieldsGetter, mandatoryFieldsGetter and
 * onProjectChange, which are callbacks and are used only when non-null, and three booleans that
 * onEnter defaults.
 */
public class VerticalProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Projects in which the current user holds CREATE_ISSUE. onEnter fills this and renderTemplate
   * and getissueProjectData read it, so onEnter must run before either of them.
   */
  private Iterable<Entity> projects;
  /**
   * Name of the issue's current project, read fresh in every before-render pass. If the name is
   * missing it falls back to IssueFolderImpl.getNullName(), so the markup never receives a null.
   */
  private String projectName;
  /**
   * Ensures that at most one IssueUserAvatar child is rendered per pass: beforeRender clears it
   * and renderTemplate sets it at the first UserProjectCustomField it meets.
   */
  private boolean userFieldRendered;
  /**
   * Read only by renderTemplate, which writes the 16x16 avatar image after the IssueUserAvatar
   * child only when this entity is non-null.
   */
  private Entity firstUser;

  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    super(null, parentTemplateComponent, refName, params);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateActionController parentTemplateController, String refName, Map<String, Object> params) {
    super(parentTemplateController, null, refName, params);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateActionController parentTemplateController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    super(parentTemplateController, parentTemplateComponent, refName, params);
  }

  /**
   * With no parent controller or component, the ref name falls back to the template's own name,
   * VerticalProperties.
   */
  public VerticalProperties_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "VerticalProperties", params);
  }

  public VerticalProperties_HtmlTemplateComponent() {
    super(null, null, "VerticalProperties");
  }

  /**
   * Three hooks are registered: a before-render reset, a change handler and a Load handler for the
   * issueProject combobox widget. The widget name must match the one renderTemplate uses for
   * getRefPath and getFullLabeledInputName.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // This is cleared on every render, not once per component, so a re-render can draw the
        // avatar again for the first user field.
        userFieldRendered = false;
        // The project is read through the to-one "project" link of the issue parameter, with a
        // fallback default for the name.
        projectName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "project"), "name", String.class, IssueFolderImpl.getNullName());
        // Flags on the IssueRequestDataHolder instance returned by get() that the vertical layout
        // is being rendered.
        IssueRequestDataHolder.get().setVerticalProperties(true);
      }
    };

    // Runs when the user picks a different item in the project combobox. The selected entity is
    // read from the labeled input of the widget that fired the event.
    addEventHandler(new TemplateEventHandler(getWidget("issueProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Repetitive project change prevention
        Entity selectedProject = (Entity) ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class);
        // If the selection equals the current project, the handler stops here. This avoids
        // reassigning the issue, flushing and firing onProjectChange again for the same project.
        if (EntityOperations.equals(selectedProject, AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"))) {
          return;
        }
        try {
          // Links the issue into the selected project's "issues" aggregation, which also sets the
          // issue's "project" side of the association.
          AggregationAssociationSemantics.setManyToOne(selectedProject, "issues", "project", (Entity) getTemplateParameters().get("issue"));
          // The flush runs before onProjectChange, so the callback already sees the issue stored
          // under its new project.
          DnqUtils.getCurrentTransientSession().flush();
          // onProjectChange is optional and is invoked only when the caller passed one.
          if ((_FunctionTypes._void_P0_E0)getTemplateParameters().get("onProjectChange") != null) {
            ((_FunctionTypes._void_P0_E0)getTemplateParameters().get("onProjectChange")).invoke();
          }
        } catch (ReadonlyTransactionException e) {
          // In a read-only transaction the move cannot be saved. The handler queues a refresh of
          // this component so the combobox shows the unchanged project again, then rethrows so the
          // failure still propagates.
          Widget.addCommandResponseSafe(VerticalProperties_HtmlTemplateComponent.this, HtmlTemplate.refresh(VerticalProperties_HtmlTemplateComponent.this));
          throw e;
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // This condition is supplied with the change handler and checks whether the issue is
      // accessible for Operation.UPDATE.
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("issue"));
      }
    }));
    // Answers the combobox's Load request. The list is produced as a JavaScript snippet and sent
    // back as an eval response rather than as HTML.
    addEventHandler(new TemplateEventHandler(getWidget("issueProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip event parameters are passed straight to getissueProjectData.
        String data = getissueProjectData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        VerticalProperties_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Runs before rendering. It gives each boolean parameter a false default, because renderTemplate
   * unboxes them with (Boolean) casts and a missing key would throw a NullPointerException.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("newIssue") == null) {
      getTemplateParameters().put("newIssue", false);
    }
    if (getTemplateParameters().get("showToolbar") == null) {
      getTemplateParameters().put("showToolbar", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Both beans are looked up on each entry, so the project list reflects the current user and
    // their permissions at that moment.
    projects = ((Security) ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.CREATE_ISSUE, false);
  }

  /**
   * Writes one outer div that holds the properties table, child components and two script blocks.
   * Child components are created or reused in the same order as in doBuildComponentTree.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the issue with the "ivp" prefix. The same string serves as
    // the refresh target and as the SidebarToolbar lookup id in the script below.
    String id = ParameterUtil.getParameterString("ivp", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written. The refresh id is
    // already set, so a later refresh can still find the element.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("ivp", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
    builderContext.append("\"");
    // The allowRegularUiUpdate flag controls the container class. Together with newIssue it also
    // decides which highlight classes the table gets.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append(" class=\"fsi-properties-container\"");
    }


    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table class=\"fsi-properties ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("fsi-properties_highlighted");
    }
    builderContext.append(" ");
    // The create highlight needs both flags. For example, allowRegularUiUpdate true and newIssue
    // false yields the class "fsi-properties fsi-properties_highlighted ", with a trailing space.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"))) {
      builderContext.append("fsi-properties_highlighted_create");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // PROJECT

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<td class=\"fsi-property ");
    // For a new issue both project cells get fsi-property_first.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) {
      builderContext.append("fsi-property_first");
    }
    builderContext.append("\"><div class=\"fsi-property-label bold\">");
    {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VerticalProperties.Project", builderContext, new Object[0]);
    }
    builderContext.append("</div></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<td class=\"fsi-property ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) {
      builderContext.append("fsi-property_first");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The project is shown read-only when the user can create issues in exactly one project, or
    // when canChangeProject refuses for this issue; otherwise an editable combobox is rendered.
    // With three creatable projects and canChangeProject true, the else branch runs.
    if (QueryOperations.getSize(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects) == 1 || !(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canChangeProject((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"attribute disabled bold\">");
      builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectName));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {

      builderContext.appendIndent();
      // The onclick attribute calls regCC2. The indents and newlines written inside the attribute
      // value end up as whitespace in the handler text.
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();


      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();

      builderContext.append("\"><a");
      builderContext.append(" title=\"");
      // The link's title is the localized "VerticalProperties.Project_{0}" message filled with the
      // project name. It is HTML-escaped like the visible name.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VerticalProperties.Project_{0}", new Object[]{builderContext, ((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectName})));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute bold\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectName));
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span></a></div>");
      builderContext.appendNewLine();

      // Registers the current project as the input value under the issueProject labeled input
      // name. The returned entity is what _valueId carries, so the combobox starts on the issue's
      // current project.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueProject"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute carries this component's ref path for issueProject, which ties the
      // rendered div to the widget whose events initEventHandlers registered.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((String) builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueProject")})));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\"");
      builderContext.append(" _valueId=\"");
      // _valueId holds the entity converted to a string by TypeConverterUtil.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(" local=\"true\"");
      builderContext.append(">");
      builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
      // The initial option list is embedded as HTML-escaped JavaScript text inside a hidden
      // comboboxList div. It is generated with an empty prefix and a null skip.
      builderContext.append(HtmlStringUtil.html((String) ((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getissueProjectData("", null)));
      builderContext.append("</div>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    // The field list comes from the fieldsGetter callback when present, otherwise from the issue's
    // accessible custom fields. doBuildComponentTree computes the same list, so both methods walk
    // the same fields.
    Iterable<Entity> customFields = builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldsGetter") != null ? ((Iterable<Entity>) ((_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldsGetter")).invoke()) : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    for (Entity cf : customFields) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"fsi-property-label\">");
      builderContext.append(HtmlStringUtil.html((String) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(cf, "prototype"))));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<td class=\"fsi-property ");

      // A field cell is marked required only when mandatoryFieldsGetter exists and returns true
      // for this field. Without the callback, no field is marked.
      if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldsGetter") != null && ((Boolean) ((_FunctionTypes._return_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldsGetter")).invoke(cf))) {
        builderContext.append("fsi-properties_require_field");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();


      /*
       * User avatar for UserProject field
       */
      if (DnqUtils._instanceOf(cf, "UserProjectCustomField") && !(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userFieldRendered)) {

        ((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userFieldRendered = true;


        // This branch handles only the first UserProjectCustomField of the pass; userFieldRendered
        // was set just above. The avatar child receives the issue and the field as userField.
        Map<String, Object> _templateParams = TemplateComponent.newParamsMap();
        _templateParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        _templateParams.put("userField", cf);
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent issueUserAvatar_template;
        if (parentComponent != null) {
          String issueUserAvatar_refName = "IssueUserAvatar";
          // Reusing the child left from the previous build under the same ref name keeps its
          // component state. Only its parameters are replaced; a new child is created only when
          // none exists.
          issueUserAvatar_template = builderContext.getOldChildTemplateComponent(issueUserAvatar_refName);
          if (issueUserAvatar_template == null) {
            issueUserAvatar_template = new IssueUserAvatar_HtmlTemplateComponent(parentComponent, issueUserAvatar_refName, _templateParams);
          } else {
            issueUserAvatar_template.setTemplateParameters(_templateParams);
          }
        } else {
          issueUserAvatar_template = new IssueUserAvatar_HtmlTemplateComponent(null, null, null, _templateParams);
        }
        issueUserAvatar_template.setRefName("IssueUserAvatar");

        if (parentComponent != null) {
          // Registering the child with the parent comes before building it, in the same order
          // doBuildComponentTree uses.
          parentComponent.addChildTemplateComponent(issueUserAvatar_template.getTemplateName(), issueUserAvatar_template);
        }

        TemplateComponent.buildTemplateComponent(issueUserAvatar_template, builderContext);


        // The avatar image is written right after the IssueUserAvatar child and only when
        // firstUser is set.
        if (!(EntityOperations.equals(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUser, null))) {
          builderContext.appendIndent();
          builderContext.append("<img src=\"");
          builderContext.append(HtmlStringUtil.html((String) ((UserImpl) DnqUtils.getPersistentClassInstance(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUser, "User")).getAvatarUrl(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUser)));
          builderContext.append("\"");
          builderContext.append(" width=\"");
          // Width and height are both 16 pixels.
          builderContext.append(HtmlStringUtil.html(16));
          builderContext.append("\"");
          builderContext.append(" height=\"");
          builderContext.append(HtmlStringUtil.html(16));
          builderContext.append("\"");
          builderContext.append(" class=\"fsi-property-avatar\"");
          builderContext.append("/>");
          builderContext.appendNewLine();
        }

      }

      /*
       * CUSTOM FIELD EDITOR
       */

      Map<String, Object> _templateParams = TemplateComponent.newParamsMap();
      // Each editor receives the issue, its field and fullScreen set to true.
      _templateParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _templateParams.put("cf", cf);
      _templateParams.put("fullScreen", true);
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      // The editor template is chosen per field by getEditorTemplateName, and
      // TemplateComponent.create instantiates it by that name, so different field types get
      // different editor components.
      String htmlTemplateParam = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getEditorTemplateName(cf);
      TemplateComponent cfComponent;
      if (parentComponent != null) {
        // The lookup key combines "cfi" with the field's type-dependent id, so each field finds
        // its own earlier editor. With a fixed key, all fields would compete for one child.
        String refName = ParameterUtil.getParameterString("cfi", new Object[]{((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getTypeDependentId(cf)});
        cfComponent = builderContext.getOldChildTemplateComponent(refName);
        if (cfComponent == null) {
          cfComponent = TemplateComponent.create(htmlTemplateParam, parentComponent, refName, _templateParams);
        } else {
          cfComponent.setTemplateParameters(_templateParams);
        }
      } else {
        cfComponent = TemplateComponent.create(htmlTemplateParam);
        cfComponent.setTemplateParameters(_templateParams);
      }
      // Because the editor template is only known at runtime, its script dependencies are added to
      // the page here.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, htmlTemplateParam);
      // After lookup the ref name becomes the shared "cfi", and the type-dependent id set as call
      // parameter tells the editors apart.
      cfComponent.setRefName("cfi");
      cfComponent.setCallParam(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getTypeDependentId(cf));
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(cfComponent.getTemplateName(), cfComponent);
      }

      TemplateComponent.buildTemplateComponent(cfComponent, builderContext);


      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();


    // The ByProperties footer, built with showUpdated true, appears only for an existing issue
    // outside regular UI update mode. For example, newIssue false and allowRegularUiUpdate false
    // adds it; either flag set to true skips it.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {

      Map<String, Object> _templateParams = TemplateComponent.newParamsMap();
      _templateParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _templateParams.put("showUpdated", true);
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent by_template;
      if (parentComponent != null) {
        String by_refName = "by";
        by_template = builderContext.getOldChildTemplateComponent(by_refName);
        if (by_template == null) {
          by_template = new ByProperties_HtmlTemplateComponent(parentComponent, by_refName, _templateParams);
        } else {
          by_template.setTemplateParameters(_templateParams);
        }
      } else {
        by_template = new ByProperties_HtmlTemplateComponent(null, null, null, _templateParams);
      }
      by_template.setRefName("by");

      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(by_template.getTemplateName(), by_template);
      }

      TemplateComponent.buildTemplateComponent(by_template, builderContext);

    }

    // Appends an empty indented line between the footer and the scripts.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    // Outside regular UI update mode a SidebarToolbar is attached to the outer div. The script
    // starts after a 100 ms timeout and finds the div by the same "ivp" id written at the top.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("ToolbarGuard.get(new charisma.smartui.SidebarToolbar(document.getElementById(\"");
      builderContext.append(ParameterUtil.getParameterString("ivp", new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))}));
      builderContext.append("\")));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 100);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }

    builderContext.appendIndent();
    builderContext.appendNewLine();

    // This script is written on every render, whatever the flags.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("$(\".fsi-properties .fsi-property\").on(\"click\", function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    // The analytics event fires only for clicks on fsi-property cells that have no .disabled child
    // and no .fsi-property-label child. So neither cell of a read-only project row counts, while a
    // field's editor cell does count.
    builderContext.append("if (!($(this).children(\".disabled\").length) && !($(this).children(\".fsi-property-label\").length)) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("analytics.trackEvent(\"fsi\", \"mouseEdit\");");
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
   * Builds the same child components as renderTemplate, with the same reuse of old children and
   * the same conditions, but writes no markup. It calls buildComponentTree instead of
   * buildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The field list is recomputed here the same way as in renderTemplate, so the children match
    // the rendered rows.
    Iterable<Entity> customFields = builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldsGetter") != null ? ((Iterable<Entity>) ((_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldsGetter")).invoke()) : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    for (Entity cf : customFields) {

      /*
       * User avatar for UserProject field
       */
      if (DnqUtils._instanceOf(cf, "UserProjectCustomField") && !(((VerticalProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userFieldRendered)) {


        // The check relies on userFieldRendered, which beforeRender clears and renderTemplate
        // sets. The avatar child gets the same issue and userField parameters as in rendering.
        Map<String, Object> _templateParams = TemplateComponent.newParamsMap();
        _templateParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        _templateParams.put("userField", cf);
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent issueUserAvatar_template;
        if (parentComponent != null) {
          String issueUserAvatar_refName = "IssueUserAvatar";
          issueUserAvatar_template = builderContext.getOldChildTemplateComponent(issueUserAvatar_refName);
          if (issueUserAvatar_template != null) {
            issueUserAvatar_template.setTemplateParameters(_templateParams);
          } else {
            issueUserAvatar_template = new IssueUserAvatar_HtmlTemplateComponent(parentComponent, issueUserAvatar_refName, _templateParams);
          }
          // Here the child is registered with the parent right after lookup, whether it was reused
          // or newly created.
          parentComponent.addChildTemplateComponent(issueUserAvatar_template.getTemplateName(), issueUserAvatar_template);
        } else {
          // Without a parent, the single-argument constructor is used, and the component is not
          // registered as a child.
          issueUserAvatar_template = new IssueUserAvatar_HtmlTemplateComponent(_templateParams);
        }

        TemplateComponent.buildComponentTree(issueUserAvatar_template, builderContext);
      }

      /*
       * CUSTOM FIELD EDITOR
       */

      Map<String, Object> _templateParams = TemplateComponent.newParamsMap();
      _templateParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _templateParams.put("cf", cf);
      _templateParams.put("fullScreen", true);
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      String htmlTemplateParam = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getEditorTemplateName(cf);
      TemplateComponent cfComponent;
      if (parentComponent != null) {
        String refName = ParameterUtil.getParameterString("cfi", new Object[]{((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getTypeDependentId(cf)});
        cfComponent = builderContext.getOldChildTemplateComponent(refName);
        if (cfComponent == null) {
          cfComponent = TemplateComponent.create(htmlTemplateParam, parentComponent, refName, _templateParams);
        } else {
          cfComponent.setTemplateParameters(_templateParams);
        }
      } else {
        cfComponent = TemplateComponent.create(htmlTemplateParam);
        cfComponent.setTemplateParameters(_templateParams);
      }
      cfComponent.setRefName("cfi");
      cfComponent.setCallParam(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getTypeDependentId(cf));

      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(cfComponent.getTemplateName(), cfComponent);
      }

      // The editor's subtree is built recursively under the same "cfi" ref name and type-dependent
      // call parameter as in rendering.
      TemplateComponent.buildComponentTree(cfComponent, builderContext);
    }


    // The same flag test as in renderTemplate decides whether the ByProperties child exists.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {

      Map<String, Object> _templateParams = TemplateComponent.newParamsMap();
      _templateParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _templateParams.put("showUpdated", true);
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent by_template;
      if (parentComponent != null) {
        String by_refName = "by";
        by_template = builderContext.getOldChildTemplateComponent(by_refName);
        if (by_template != null) {
          by_template.setTemplateParameters(_templateParams);
        } else {
          by_template = new ByProperties_HtmlTemplateComponent(parentComponent, by_refName, _templateParams);
        }
        parentComponent.addChildTemplateComponent(by_template.getTemplateName(), by_template);
      } else {
        by_template = new ByProperties_HtmlTemplateComponent(_templateParams);
      }

      TemplateComponent.buildComponentTree(by_template, builderContext);
    }
  }

  /**
   * Produces JavaScript that defines an array a of {text, id, empty} records, one per project, and
   * passes it to update on the widget found by cr.findGlobal. The result is HTML-escaped into the
   * page at render time and eval'd in the Load response.
   */
  public String getissueProjectData(final String prefix, final Integer skip) {
    Iterable<Entity> records = VerticalProperties_HtmlTemplateComponent.this.projects;
    boolean remote = false;
    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    // from starts at 0 and to equals the full count, so the loop below can emit every project that
    // the query yields.
    size.value = (int) QueryOperations.getSize(records);
    to.value = size.value;
    final Wrappers._int from = new Wrappers._int();
    from.value = 0;
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();

        builderContext.append("var a = [");

        boolean first = true;
        // Shown text is the project name, falling back to IssueFolderImpl.getNullName() when the
        // name is missing.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity project) {
            return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
          }
        };

        int count = 0;
        // The iterator skips from records; with from set to 0, it starts at the first project.
        Iterator<Entity> iter = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.skip(records, from.value))).iterator();
        // count caps the output at to records. With 3 projects, for example, the loop emits 3
        // entries, and only the first one is written without a leading comma.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity project = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both text and id go through JsStringUtil.stringLiteral, so quotes in a project name
          // cannot end the string early. The id comes from the typeConvertManager bean's string
          // form of the entity.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(project)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(project)));
          builderContext.append("\", empty: false}");
        }

        // Once the iterator is exhausted, size becomes from plus count and exactSize is set. For 3
        // projects that gives 0 + 3 = 3. If records remain, size stays at to.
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
        // The widget id is JavaScript-escaped and refers to this component's issueProject widget,
        // the same one whose Load event requests this data.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueProject"))));
        builderContext.append("\", []).update(a);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

      }
    }, false, this);
  }
}
