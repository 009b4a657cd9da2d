/*
 * Writes the HTML block for one issue of a print listing, taken from the "issue" template
 * parameter, and when the "fsi" parameter is true appends a tab panel with the issue's comments
 * and each issue tab flagged for print view. onEnter defaults the three boolean flags and loads
 * the current user's search request; the before-render handler copies the priority field, the "by"
 * visibility flag and the user's time zone from IssueRequestDataHolder into fields.
 * doBuildComponentTree and renderTemplate create the same children under the same conditions, the
 * first building the component tree and the second writing markup. The tab activation handler
 * re-renders one tab body, found by the names renderTemplate gave it.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.plugins.IssueTabs;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.comments.CommentsTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.HierarchyUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.fullScreenIssue.ByProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.OneLineIssuePriority_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.dates.DateFormats;

import org.joda.time.DateTimeZone;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The five fields are filled by onEnter and by the before-render handler, and read by
 * doBuildComponentTree and renderTemplate. Their values are those of the latest call of those two
 * producers, not of the moment a child is built.
 */
public class PrintIssuesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Priority field of the issue's project, passed to the "olip" child as "field". It is null when
   * the project has none or when dto reports it as not visible, and the child then receives that
   * null.
   */
  private Entity priorityField;
  /**
   * Holder returned by IssueRequestDataHolder.get() in the before-render handler. It supplies the
   * priority field, the "by" flag and the time zone, and nothing else in this class reads it.
   */
  private IssueRequestDataHolder dto;
  /**
   * Copy of dto.isByVisible(). Together with the "fsi" parameter it decides whether the two
   * ByProperties children, "ByProperties" and "u", are built and rendered. Either being true is
   * enough, so with fsi true they appear whatever this flag holds.
   */
  private boolean byVisible;
  /**
   * User time zone taken from dto. It is used only in compact mode, to convert the issue's
   * "updated" timestamp before that value is formatted for the tooltip and for the short date.
   */
  private DateTimeZone userTimeZone;
  /**
   * Current user's search request, loaded in onEnter. Its detail level is compared with
   * DetailLevelImpl.DESCRIPTION to decide whether the description is shown outside fsi mode.
   */
  private UserSearchRequest searchRequest;



  /**
   * Six constructors forward to TemplateComponent. The forms without a controller pass null for
   * it, the forms without a parent pass null for the parent, and the last two forms fix the
   * template name to "PrintIssuesContent".
   */
  public PrintIssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public PrintIssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public PrintIssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public PrintIssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public PrintIssuesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssuesContent", templateParameters);
  }
  public PrintIssuesContent_HtmlTemplateComponent()  {
    super(null, null, "PrintIssuesContent");
  }
  /**
   * Registers two handlers. The first is a before-render hook that refreshes the fields read by
   * the build and render methods. The second handles the "tabactivate" event of the "tabs" widget,
   * which renderTemplate emits only in fsi mode.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The holder is fetched anew on every render rather than kept from construction, so the
        // fields below follow the holder's current state.
        dto = IssueRequestDataHolder.get();
        // The priority field is looked up per project: the "project" link of the "issue" parameter
        // is read and handed to dto.getPriority. Two issues from different projects can therefore
        // receive different fields.
        Entity field = dto.getPriority(AssociationSemantics.<Entity>getToOne((Entity)getTemplateParameters().get("issue"), "project"));
        // Both checks must pass: the field must be non-null and dto must report it visible. The
        // else branch writes null explicitly, so a reused instance does not keep a field from an
        // earlier render where it was visible.
        if (!(EntityOperations.equals(field, null)) && dto.isPriorityVisible(field)) {
          priorityField = field;
        } else {
          priorityField = null;
        }
        // These values are copied into fields here so that doBuildComponentTree and renderTemplate
        // can read them without going back to dto.
        byVisible = dto.isByVisible();
        userTimeZone = dto.getMyTimeZone();
      }
    };
    // The "index" event parameter is the position of the activated tab in the panel renderTemplate
    // wrote. Position 0 is the Comments tab, and position n (n ≥ 1) is element n − 1 of
    // getPrintViewTabs. For example, with print-view tabs A and B, index 2 selects B. The matching
    // child is reloaded through HtmlTemplate.load and sent back with
    // Widget.addCommandResponseSafe.
    addEventHandler(new TemplateEventHandler(getWidget("tabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Index 0 maps to the comments child, which both the build pass and the render pass
        // register under the fixed name "c".
        if (ControllerOperations.<Integer>getEventParameter("index", Integer.class) == 0) {
          Widget.addCommandResponseSafe(getChildrenTemplateComponents(PrintIssuesContent_HtmlTemplateComponent.this).get("c"), HtmlTemplate.load(getChildrenTemplateComponents(PrintIssuesContent_HtmlTemplateComponent.this).get("c")));
        } else {
          // Plugin tab bodies are registered under ParameterUtil.getParameterString("pluginTab",
          // templateName), the same key renderTemplate and doBuildComponentTree use. The lookup
          // finds the right child only if getPrintViewTabs returns the tabs in the same order as
          // when the panel was rendered. That list is recomputed on each of the two calls here.
          Widget.addCommandResponseSafe(getChildrenTemplateComponents(PrintIssuesContent_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("pluginTab", ((IssueTab)ListSequence.fromList(getPrintViewTabs()).getElement(ControllerOperations.<Integer>getEventParameter("index", Integer.class) - 1)).getTemplateName())), HtmlTemplate.load(getChildrenTemplateComponents(PrintIssuesContent_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("pluginTab", ((IssueTab)ListSequence.fromList(getPrintViewTabs()).getElement(ControllerOperations.<Integer>getEventParameter("index", Integer.class) - 1)).getTemplateName()))));
        }
      }
    }));
  }
  /**
   * Runs before build and render. The three flags are read later through (Boolean) casts and
   * unboxing, so defaulting a missing value to false keeps those reads from failing on null. A
   * value the caller supplied, true or false, is left unchanged.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("unrelated") == null) {
      getTemplateParameters().put("unrelated", false);
    }
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
    // The search request belongs to the user returned by the "currentUser" bean, so the
    // description rule in renderTemplate follows that user's profile, not the issue.
    searchRequest = ((UserProfileService)ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
  }
  /**
   * Writes the issue container div, holding an optional compact header, the content div with its
   * children and the properties section. In fsi mode a tab panel follows the container. Each child
   * follows one pattern: reuse the child kept under the same name from the previous pass, or else
   * create it. It is then registered under the current component and rendered into the same
   * builder, so its output lands in place.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" title=\"");
    // The tooltip text is localized only when "unrelated" is true; otherwise the title attribute
    // is written with nothing between its quotes.
    builderContext.append(HtmlStringUtil.html((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("unrelated")).booleanValue() ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("PrintIssuesContent.This_issue_does_not_match_the_search_criteria", builderContext) : "")));
    builderContext.append("\"");
    // The class attribute is a fixed prefix plus space-separated optional tokens. For example,
    // unrelated true, compactMode false, fsi false and an unresolved issue give "issueContainer
    // issue-unrelated print_non-compact", then spaces, then the level style. Skipped tokens only
    // leave extra spaces.
    builderContext.append(" class=\"issueContainer ");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("unrelated"))) {
      builderContext.append("issue-unrelated");
    }
    builderContext.append(" ");
    // This token is added when compact mode is off, the opposite sense from the other flags in
    // this attribute.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")))) {
      builderContext.append("print_non-compact");
    }
    builderContext.append(" ");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.append("print_fsi");
    }
    builderContext.append(" ");
    // Whether the issue is resolved is decided by the IssueImpl persistent class for the issue
    // entity, not by a field read here.
    if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append(" ");
    // The last token comes from HierarchyUtil for the "issueLevel" parameter, the same value later
    // passed to PrintWatch. onEnter gives this parameter no default.
    builderContext.append(HierarchyUtil.getLevelStyle((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Compact mode adds a short updated date and an attachment icon before the content. The
    // visible date uses the "gmailLike" format, and the tooltip uses "humanDateTime". Both are
    // converted to the userTimeZone set by the before-render handler.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      builderContext.appendIndent();
      builderContext.append("<div title=\"");
      // The localized message takes two arguments, in this order: the "fullName" of the issue's
      // "updatedBy" user, then the "updated" time formatted in the localizer's locale.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("PrintIssuesContent.Updated_by_{0}_at_{1}", builderContext, PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "fullName", String.class, null), DateTimeOperations.print(DateTimeOperations.convert(PrimitiveAssociationSemantics.<Long>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()))));
      builderContext.append("\" class=\"print__updated-date\">");
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(PrimitiveAssociationSemantics.<Long>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-details__icons ");
      // This check sits inside the compact-mode branch, so it is true whenever it is reached and
      // the compact modifier class is written each time.
      if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
        builderContext.append("print-details__icons_compact");
      }
      builderContext.append("\">");
      // Each child gets a fresh parameter map; only the issue is passed to the icon child.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintAttachmentIcon";
        // getOldChildTemplateComponent looks up a child kept under this name from an earlier pass.
        // Reusing that child and replacing its parameters keeps the same instance across passes
        // instead of creating a new one.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is no parent to attach to, so the child is made
        // standalone with a null controller, parent and name.
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("PrintAttachmentIcon");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      // The child is registered under the parent by its template name. Later lookups by name, such
      // as the one in the tab event handler, rely on this registration.
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Building writes the child's markup into builderContext at this point, inside the icon div
      // opened above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The content div holds, in order: PrintWatch, the priority line, the id, the optional "by"
    // and tags children, the title and the optional description.
    builderContext.append("<div class=\"print__issue-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // PrintWatch is the only child here given "issueLevel" in addition to the issue.
    childTemplateParameters.put("issueLevel", (Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintWatch";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new PrintWatch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new PrintWatch_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("PrintWatch");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // priorityField may be null when the project has no visible priority field; the child receives
    // that null as "field".
    childTemplateParameters1.put("field", priorityField);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "olip";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("olip");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      // Unlike the fixed names around it, the id child's name is derived from the issue through
      // ParameterUtil, while its ref name stays "IssueId". The issue is also set as its call
      // parameter below.
      String childTemplateName = ParameterUtil.getParameterString("IssueId", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("IssueId");
    childTemplateComponent2.setCallParam((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // Compact mode without fsi skips the "by" and tags children; every other combination shows
    // them. For example, compactMode true with fsi true still shows them, because fsi overrides
    // compact mode here.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      // ByProperties additionally needs byVisible or fsi. A non-compact, non-fsi issue with
      // byVisible false therefore shows tags but no "by" line.
      if (byVisible || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
        childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent6 != null) {
          String childTemplateName = "ByProperties";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 == null) {
            childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
          } else {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          }
        } else {
          childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
        }
        childTemplateComponent3.setRefName("ByProperties");
        TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent7 != null) {
          currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      }
      // Tags are shown whenever the outer condition holds, independent of byVisible.
      Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
      childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "PrintTags";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("PrintTags");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    }
    // The title child is rendered in every mode. Like the id child, its name is derived from the
    // issue, and the issue is its call parameter.
    Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
    childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = ParameterUtil.getParameterString("it", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("it");
    childTemplateComponent3.setCallParam((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    // The description appears only when its blob is non-empty and either the search request's
    // detail level equals DESCRIPTION or fsi is true. A null or zero-length description produces
    // no div.
    if (isNotEmpty_lrsbsl_a0a0a5a4a5a1a2(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description")) && (EntityOperations.equals(this.searchRequest.getDetailLevel(), DetailLevelImpl.DESCRIPTION.get()) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")))) {
      // fsi takes precedence: with fsi true the description goes through the markup builder even
      // if the detail level is also DESCRIPTION. The IssueFieldsDecorator branch runs only when
      // fsi is false.
      if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"description\">");
        // The builder is set up for this issue: it takes the issue's "usesMarkdown" flag, the
        // current user's profile settings and the issue as context. It then renders the
        // description blob text.
        builderContext.append(((MarkupRenderFactory)ServiceLocator.getBean("markupRenderFactory")).createBuilder().markdown(((Boolean)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "usesMarkdown", Boolean.class, null)).booleanValue()).useSettingFromCurrentUserProfile().contextIssue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).render(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description")));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else if (EntityOperations.equals(this.searchRequest.getDetailLevel(), DetailLevelImpl.DESCRIPTION.get())) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"description\">");
        // Outside fsi mode the description comes from IssueFieldsDecorator, called with a null
        // second argument.
        builderContext.append(IssueFieldsDecorator.getDescription((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // Closes the content div, undoing the indent increase made right after that div was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Same condition as the "by" and tags block: this section is skipped only in compact mode
    // without fsi.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
      childTemplateParameters4.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // PrintIssueProperties is given fsi false even when this component's own fsi is true.
      childTemplateParameters4.put("fsi", false);
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "PrintIssueProperties";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 == null) {
          childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
        } else {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        }
      } else {
        childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
      }
      childTemplateComponent4.setRefName("PrintIssueProperties");
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent9 != null) {
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
      builderContext.appendIndent();
      // The PrintAttachVoteCommentInfo child sits in its own wrapper div, which is closed right
      // after the child is built.
      builderContext.append("<div class=\"print-details__updated-and-icons\">");
      Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
      childTemplateParameters5.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent10 != null) {
        String childTemplateName = "PrintAttachVoteCommentInfo";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 == null) {
          childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
        } else {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        }
      } else {
        childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
      }
      childTemplateComponent5.setRefName("PrintAttachVoteCommentInfo");
      TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent11 != null) {
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // A second ByProperties child follows under the same byVisible-or-fsi rule, named "u" and
      // given showUpdatedOnly true. Its distinct name keeps getOldChildTemplateComponent from
      // handing back the "ByProperties" instance rendered earlier in the content div.
      if (byVisible || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
        childTemplateParameters6.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters6.put("showUpdatedOnly", true);
        TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent6;
        if (currentTemplateComponent12 != null) {
          String childTemplateName = "u";
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent6 == null) {
            childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
          } else {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
          }
        } else {
          childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters6);
        }
        childTemplateComponent6.setRefName("u");
        TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent13 != null) {
          currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
      }
    }
    // Closes the issue container, so the fsi tab panel below is written after the container rather
    // than inside it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The tab panel is written only in fsi mode. Its "cn" attribute carries the ref path of
    // "tabs", the widget whose "tabactivate" event initEventHandlers listens to. Its id comes from
    // builderContext.checkId over the labeled input name.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tabs"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tabs"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tabpanel-body\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tabpanel-navigation\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"left\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The Comments tab is written first, which is why the event handler treats index 0 as the
      // comments child.
      builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      builderContext.append(HtmlStringUtil.html("Comments"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
      childTemplateParameters4.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters4.put("isAttribute", false);
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "CommentsTitle";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 == null) {
          childTemplateComponent4 = new CommentsTitle_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
        } else {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        }
      } else {
        childTemplateComponent4 = new CommentsTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
      }
      childTemplateComponent4.setRefName("CommentsTitle");
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent9 != null) {
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      // Tab bodies are written between startContentBlock and endContentBlock under the key
      // "__TAB_PANEL_ITEM_BODY_tabs". The same key is later handed to addContentPlaceholder inside
      // the jt-tabpanel-content div, while the tab headers stay in the navigation row.
      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_tabs");
      builderContext.appendIndent();
      // Each tab body opens with the jt-panel-inactive class, both here and for each plugin tab
      // below.
      builderContext.append("<div class=\"jt-panel-inactive\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
      childTemplateParameters5.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The comments child is told it is not scrollable and that it is part of the print view.
      childTemplateParameters5.put("scrollable", false);
      childTemplateParameters5.put("printView", true);
      TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent10 != null) {
        String childTemplateName = "c";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 == null) {
          childTemplateComponent5 = new Comments_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
        } else {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        }
      } else {
        childTemplateComponent5 = new Comments_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
      }
      childTemplateComponent5.setRefName("c");
      TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent11 != null) {
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      }
      // The comments child is wrapped with shouldRenderUnWrapped returning true; the plugin tab
      // bodies below use a wrapper returning false.
      new AbstractWrapper(childTemplateComponent5) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return true;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext.appendNewLine();
      // Loops over the print-view tabs in list order. A tab at loop position k becomes event index
      // k + 1, because Comments holds index 0. The cast is to this class, since the current
      // component here is this instance.
      for (IssueTab t : ((PrintIssuesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPrintViewTabs()) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
        builderContext.append(HtmlStringUtil.html(t.getId()));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        // The header text comes from the tab's getName for this issue.
        builderContext.append(t.getName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_tabs");
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-inactive\">");
        Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
        childTemplateParameters6.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
        // The child's class is not known here, so TemplateComponent.create builds it from the
        // tab's template name. The ref name used for lookup combines "pluginTab" with that same
        // template name.
        String childTemplateName = t.getTemplateName();
        TemplateComponent childTemplateComponent6;
        if (currentTemplateComponent12 != null) {
          String childTemplateRefName = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent6 == null) {
            childTemplateComponent6 = TemplateComponent.create(childTemplateName, currentTemplateComponent12, childTemplateRefName, childTemplateParameters6);
          } else {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
          }
        } else {
          // Without a parent the child is created by name alone, and its parameters are set
          // afterwards because this create call takes no parameter map.
          childTemplateComponent6 = TemplateComponent.create(childTemplateName);
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        }
        // Only the render pass records the script dependencies of the dynamically named template;
        // doBuildComponentTree does not.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent6.setRefName("pluginTab");
        childTemplateComponent6.setCallParam(t.getTemplateName());
        TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent13 != null) {
          currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        }
        new AbstractWrapper(childTemplateComponent6) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        // The child's markup lands inside the jt-panel-inactive div opened above, and that div is
        // closed before the content block ends.
        TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
        builderContext.appendNewLine();
      }
      // Closes the header row, body and table, then the outer cell, row, body and table, and
      // finally the navigation div, innermost first. Each close is paired with an earlier
      // increaseIndent.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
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
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tabpanel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The tab bodies collected under this key are placed here, inside the content div.
      builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_tabs");
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Closes jt-tabpanel-body and then the outer jt-panel div that carries the "tabs" id.
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
  /**
   * Builds the child component tree for the same children and conditions as renderTemplate,
   * without writing markup. The names registered here are therefore the ones the render pass and
   * the tab handler look up. The reuse test is written with != null first, with the same effect as
   * in renderTemplate. Standalone children are made with their parameters-only constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The attachment icon is built only in compact mode, matching the header that renderTemplate
    // writes in that mode.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintAttachmentIcon";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("issueLevel", (Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintWatch";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new PrintWatch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new PrintWatch_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // Reads priorityField as last set by the before-render handler; a null value passes through to
    // the child.
    childTemplateParameters1.put("field", priorityField);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "olip";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      // The name is derived from the issue, as in renderTemplate, so the reuse lookup matches the
      // render pass.
      String childTemplateName = ParameterUtil.getParameterString("IssueId", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new IssueId_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    // Same compact-without-fsi exclusion as the render pass; the inner byVisible-or-fsi test
    // guards only ByProperties.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      if (byVisible || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
        childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent3 != null) {
          String childTemplateName = "ByProperties";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 != null) {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          } else {
            childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
          }
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        } else {
          childTemplateComponent3 = new ByProperties_HtmlTemplateComponent(childTemplateParameters3);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      }
      Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
      childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent3 != null) {
        String childTemplateName = "PrintTags";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new PrintTags_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    }
    Map<String, Object> childTemplateParameters3 = TemplateComponent.newParamsMap();
    childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = ParameterUtil.getParameterString("it", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
      childTemplateParameters4.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // fsi is forced to false for the properties child, as in renderTemplate.
      childTemplateParameters4.put("fsi", false);
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "PrintIssueProperties";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
      Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
      childTemplateParameters5.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent5 != null) {
        String childTemplateName = "PrintAttachVoteCommentInfo";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(childTemplateParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
      // The "u" child with showUpdatedOnly true is built under the same rule as its render
      // counterpart.
      if (byVisible || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
        childTemplateParameters6.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters6.put("showUpdatedOnly", true);
        TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent6;
        if (currentTemplateComponent6 != null) {
          String childTemplateName = "u";
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent6 != null) {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
          } else {
            childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters6);
          }
          currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        } else {
          childTemplateComponent6 = new ByProperties_HtmlTemplateComponent(childTemplateParameters6);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
      }
    }
    // In fsi mode, builds the comments title, the comments child "c" and each print-view plugin
    // tab, in the same order as the tab headers.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      Map<String, Object> childTemplateParameters4 = TemplateComponent.newParamsMap();
      childTemplateParameters4.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters4.put("isAttribute", false);
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "CommentsTitle";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new CommentsTitle_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new CommentsTitle_HtmlTemplateComponent(childTemplateParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
      Map<String, Object> childTemplateParameters5 = TemplateComponent.newParamsMap();
      childTemplateParameters5.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters5.put("scrollable", false);
      childTemplateParameters5.put("printView", true);
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent5 != null) {
        String childTemplateName = "c";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new Comments_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new Comments_HtmlTemplateComponent(childTemplateParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
      for (IssueTab t : ((PrintIssuesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPrintViewTabs()) {
        Map<String, Object> childTemplateParameters6 = TemplateComponent.newParamsMap();
        childTemplateParameters6.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
        String childTemplateName = t.getTemplateName();
        TemplateComponent childTemplateComponent6;
        if (currentTemplateComponent6 != null) {
          // The ref name is the same key the tab event handler computes from the tab's template
          // name.
          String childTemplateRefName = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
          childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent6 == null) {
            childTemplateComponent6 = TemplateComponent.create(childTemplateName, currentTemplateComponent6, childTemplateRefName, childTemplateParameters6);
          } else {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
          }
        } else {
          childTemplateComponent6 = TemplateComponent.create(childTemplateName);
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        }
        childTemplateComponent6.setRefName("pluginTab");
        childTemplateComponent6.setCallParam(t.getTemplateName());
        // Registers the child only when a parent exists, the same guard renderTemplate uses.
        if (currentTemplateComponent6 != null) {
          currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
      }
    }
  }
  /**
   * Filters the tabs held by the "issueTabs" bean to those whose getPrintView is true, in the
   * bean's order. The event handler, renderTemplate and doBuildComponentTree each call this
   * separately, so the index mapping depends on the bean giving the same order each time. With no
   * print-view tabs, only the Comments tab appears.
   */
  public List<IssueTab> getPrintViewTabs() {
    return ListSequence.fromList(((IssueTabs)ServiceLocator.getBean("issueTabs")).getTabs()).where(new IWhereFilter<IssueTab>() {
      public boolean accept(IssueTab it) {
        return it.getPrintView();
      }
    }).toListSequence();
  }

  /**
   * True only for a non-null string with at least one character, so both null and a zero-length
   * description fail the description test in renderTemplate.
   */
  public static boolean isNotEmpty_lrsbsl_a0a0a5a4a5a1a2(String value) {
    return value != null && value.length() > 0;
  }

}
