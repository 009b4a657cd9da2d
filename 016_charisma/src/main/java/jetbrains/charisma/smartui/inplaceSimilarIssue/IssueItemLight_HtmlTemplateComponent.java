/*
 * Renders one compact row of a similar-issues list and lets the user expand or collapse it in
 * place, driven by the issue entity and the descriptionExpanded flag held in the template
 * parameters. Before each render a handler copies values from the issue into fields, onEnter makes
 * sure the flag exists, and renderTemplate then writes the container markup and builds the child
 * components into the output. doBuildComponentTree builds the same children under the same
 * conditions, so the component tree and the written HTML agree. The event registered for
 * methodCall_toggleExpandIssue flips the flag and redraws the row through redrawIssue, while
 * closeIssue collapses it with only a refresh.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.issueDetailLevel.IssueCreateUpdateInfo_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.IssuePermittedGroupIcon_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for a single similar-issue item; its state between requests lives in the
 * template parameter map, from which issue, descriptionExpanded and issueRefreshed are read.
 */
public class IssueItemLight_HtmlTemplateComponent extends TemplateComponent {

  /**
   * These fields are filled by the before-render handler on every render, so they hold current
   * values only once that handler has run; renderTemplate reads id and description from them.
   */
  private DateTimeZone userTimeZone;
  private Entity reporter;
  private Entity updatedBy;
  private Long updated;
  private Long created;
  /**
   * The issue description read as a blob string; it may be null or empty, and the expanded view
   * then shows No description.
   */
  private String description;
  /**
   * Issue id string from IssueImpl.getId, used as both the text and the link target of the id
   * anchor.
   */
  private String id;

  /**
   * Each constructor passes null for whichever of the action controller and parent it is not
   * given; the two constructors without a template name use IssueItemLight.
   */
  public IssueItemLight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItemLight_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItemLight", templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent() {
    super(null, null, "IssueItemLight");
  }

  /**
   * Registers the before-render handler that caches issue values into fields, and an event handler
   * that sends the toggle event to toggleExpandIssue.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The request data holder supplies the current user's time zone; every other value comes
        // from the issue template parameter, which is cast to Entity each time.
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        IssueItemLight_HtmlTemplateComponent.this.userTimeZone = dto.getMyTimeZone();
        IssueItemLight_HtmlTemplateComponent.this.reporter = AssociationSemantics.getToOne((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "reporter");
        IssueItemLight_HtmlTemplateComponent.this.updatedBy = AssociationSemantics.getToOne((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "updatedBy");
        IssueItemLight_HtmlTemplateComponent.this.updated = (Long)PrimitiveAssociationSemantics.get((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "updated", null);
        IssueItemLight_HtmlTemplateComponent.this.created = (Long)PrimitiveAssociationSemantics.get((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "created", null);
        IssueItemLight_HtmlTemplateComponent.this.description = PrimitiveAssociationSemantics.getBlobAsString((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "description");
        // The id is obtained through the persistent class instance for Issue, whose result is cast
        // to IssueImpl, so the issue entity must be of that persistent type.
        IssueItemLight_HtmlTemplateComponent.this.id = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).getId((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
      }
    };
    // The handler is keyed by the event path for methodCall_toggleExpandIssue and does nothing but
    // delegate to toggleExpandIssue.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExpandIssue")) {
      public void handle() {
        IssueItemLight_HtmlTemplateComponent.this.toggleExpandIssue();
      }
    });
  }

  /**
   * Defaults the flag to false when absent, because rendering, tree building and toggling all cast
   * it to Boolean and unbox it, which would throw a NullPointerException on null. An existing
   * value, such as true left by an earlier toggle, is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The container id is derived from the labeled input name issueContainer and registered as the
    // refresh element id, tying refreshes of this component to that div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, nothing else is written.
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
    // checkId gets the same arguments that produced the refresh element id above, so the written
    // id matches the element refreshes target.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContainer")})));
    builderContext.append("\"");
    // The class list is fixed text plus two optional tokens: collapsed and unresolved gives
    // issueContainer similar-issue followed by two spaces, while expanded and resolved gives
    // issueContainer similar-issue issue-expanded resolved.
    builderContext.append(" class=\"issueContainer similar-issue ");
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.append("issue-expanded");
    }
    builderContext.append(" ");
    // Resolved state comes from IssueImpl.isResolved on the issue entity.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append("\"");
    // iid carries the issue converted to a string by the typeConvertManager, the same conversion
    // redrawIssue passes to similarIssuesList.issueRedrawn.
    builderContext.append(" yt-analytics=\"similarIssues:click\"");
    builderContext.append(" iid=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"fixed-layout\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"issue-details\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Watches is rendered only for signed-in users; doBuildComponentTree applies the same guest
    // check so both passes create the same children.
    if (!((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isGuest()) {
      // Each child follows one pattern: a fresh parameter map, then either the child the builder
      // context already holds under that template name, given the new parameters, or a new
      // instance, then a ref name, registration with the current component, and building it into
      // the output.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("listView", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Watches";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set on every render, whether the child was reused or newly created.
      childTemplateComponent.setRefName("Watches");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Appending an empty string between indent and newline writes an indented blank line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"issue-last-update issue-last-update_oneline\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The group icon appears only while collapsed; when expanded, the Votes child in the info
    // block is shown instead.
    if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("IssuePermittedGroupIcon");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The toggle anchor gets its own cn and id from the label collapse, built the same way as the
    // container's.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title mirrors the flag: Collapse when expanded, Expand when collapsed.
    builderContext.append(HtmlStringUtil.html(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")).booleanValue() ? "Collapse" : "Expand"));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-toggler toggleDescrAnchor\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"issue-toggler-ico\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // IssueCreateUpdateInfo is always built and receives the current flag, plus reporterIsVisible
    // and compactMode both set to true.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
    childTemplateParameters.put("reporterIsVisible", true);
    childTemplateParameters.put("compactMode", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueCreateUpdateInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("IssueCreateUpdateInfo");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"issue-info issue-info_oneline\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Both links point to the Issue template with an issueId query parameter; this one uses the
    // cached id field, the summary link recomputes the same id from the issue entity.
    builderContext.append("<a class=\"issueId issueIdAnchor\" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", this.id, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(this.id));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"issue-summary\" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\">");
    // The summary text is escaped with HtmlStringUtil.html before output.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The description block and Votes are written only while expanded.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.appendIndent();
      builderContext.append("<div tcd=\"true\" class=\"description\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Empty means null or zero length, so a description of only spaces still goes to the markup
      // renderer.
      if (isNotEmpty_37tivl_a0a0a0d0a0a41a91a3a3a3a5a2a2(this.description)) {
        // The renderer output is appended without further escaping here; stack traces are not
        // expanded, the issue is passed as context, and markdown mode follows the issue's
        // usesMarkdown value, which is unboxed and so must be set.
        builderContext.append(((MarkupRenderFactory)ServiceLocator.getBean("markupRenderFactory")).createBuilder()
          .expandStacktraces(false)
          .contextIssue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))
          .markdown(((Boolean)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null)).booleanValue())
          .render(this.description));
      } else {
        // An empty description still produces the description div, holding the plain text No
        // description.
        builderContext.append("No description");
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Votes takes only the issue as a parameter.
      Map<String, Object> childTemplateParameters_1 = TemplateComponent.newParamsMap();
      childTemplateParameters_1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "Votes";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new Votes_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new Votes_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("Votes");
      TemplateComponent currentTemplateComponent1_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1_1 != null) {
        currentTemplateComponent1_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
    }
    // These closing steps undo, in reverse order, the indent increases made when the info div,
    // cell, row, table and container were opened; adding or removing an element means keeping
    // these pairs balanced.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing HTML, using the same guest check and flag
   * conditions as renderTemplate so the same children exist in the same cases. Unlike
   * renderTemplate it sets no ref names, and with no current component it uses the parameters-only
   * constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isGuest()) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("listView", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Watches";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is registered under its template name, the same key
        // getOldChildTemplateComponent looks up.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Watches_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Mirrors the collapsed-only group icon in renderTemplate.
    if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // IssueCreateUpdateInfo is built unconditionally, with the same four parameters as in
    // renderTemplate.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
    childTemplateParameters.put("reporterIsVisible", true);
    childTemplateParameters.put("compactMode", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueCreateUpdateInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Votes only while expanded, matching the description block in renderTemplate.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      Map<String, Object> childTemplateParameters_1 = TemplateComponent.newParamsMap();
      childTemplateParameters_1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "Votes";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 = new Votes_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new Votes_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    }
  }

  /**
   * Reached through the methodCall_toggleExpandIssue event. False becomes true and true becomes
   * false; the unboxing relies on onEnter having set the flag. The row is then redrawn with focus
   * set to true.
   */
  private void toggleExpandIssue() {
    getTemplateParameters().put("descriptionExpanded", !(Boolean)getTemplateParameters().get("descriptionExpanded"));
    redrawIssue(true);
  }

  /**
   * Queues three effects in order: a refresh of this component's HTML, a script call to
   * similarIssuesList.issueRedrawn with the issue's string form and the focus flag, and a call of
   * the issueRefreshed callback from the template parameters with the issue. That callback is cast
   * and invoked directly, so callers must supply it.
   */
  public void redrawIssue(final boolean focus) {
    Widget.addCommandResponseSafe(IssueItemLight_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueItemLight_HtmlTemplateComponent.this));
    // The issue string goes through JsStringUtil.stringLiteral and the focus flag through
    // Boolean.toString, so focus true puts true as the second argument of the call.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("similarIssuesList.issueRedrawn(\"");
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))));
        builderContext.append("\", ");
        builderContext.append(Boolean.toString(focus));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, IssueItemLight_HtmlTemplateComponent.this)));
    ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("issueRefreshed")).invoke((Entity)getTemplateParameters().get("issue"));
  }

  /**
   * Collapses the row and queues only a refresh; unlike redrawIssue it sends no issueRedrawn
   * script and never reads the issueRefreshed callback.
   */
  public void closeIssue() {
    getTemplateParameters().put("descriptionExpanded", false);
    Widget.addCommandResponseSafe(IssueItemLight_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueItemLight_HtmlTemplateComponent.this));
  }

  /**
   * True only for a non-null string of at least one character: null and an empty string give
   * false, a single space gives true.
   */
  public static boolean isNotEmpty_37tivl_a0a0a0d0a0a41a91a3a3a3a5a2a2(String str) {
    return str != null && str.length() > 0;
  }

}
