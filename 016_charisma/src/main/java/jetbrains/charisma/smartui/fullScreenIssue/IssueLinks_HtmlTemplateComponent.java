/*
 * Renders the links tab of a full-screen issue: the issues linked to the issue in the "issue"
 * template parameter, shown with a toolbar, one item component per linked issue and an optional
 * pager. Before each render, the before-render hook reads the link count from the "permittedLinks"
 * parameter into total and builds pagerInfo from the current page. Both renderTemplate and
 * doBuildComponentTree branch on that total and create the same children under the same names
 * ("tb", "i" keyed by linked issue, "ilp"), so children kept from a previous pass can be found
 * again and reused. The page number p and the recorded expanded issue are changed by callbacks
 * handed to children; the pager callback and the two toolbar click handlers then request a refresh
 * of this component so the list is rebuilt.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the links tab. Its fields hold paging and expansion state across renders
 * of the same instance, and onEnter resets the page to 0 and the page size to 10.
 */
public class IssueLinks_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Linked issue last passed to the issueRefreshed callback, null until the first call; used to
   * find that issue's item child and close it when a different issue is refreshed.
   */
  private Entity expanedOrEditIssue;
  /**
   * Page size, set to 10 in onEnter; compared with total to decide whether the pager child is
   * built, and used as the take count in getLinksToShow.
   */
  private int perPage;
  /**
   * Built before each render from the current page, total and perPage, and handed to the pager
   * child as its "pagerInfo" parameter.
   */
  private PagerInfo pagerInfo;
  /**
   * Number of permitted links, read from the "permittedLinks" parameter before each render; zero
   * or less makes both render paths skip every child and show the no-links message instead.
   */
  private int total;
  private Iterable<Entity> linksToShow;
  /**
   * Current page index set by the pager callback; getPage reads it and treats null as page 0.
   */
  private Integer p;
  private boolean first;

  /**
   * The constructors differ only in which of controller, parent, template name and parameters they
   * pass to the base class; any not given is passed as null, and the two variants without a name
   * use "IssueLinks".
   */
  public IssueLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinks_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinks", templateParameters);
  }

  public IssueLinks_HtmlTemplateComponent() {
    super(null, null, "IssueLinks");
  }


  /**
   * Registers the before-render hook and the click handlers of two widgets inside the toolbar
   * child's "vm" child; the event names are found through the child path tb then vm, so those
   * names must match what the toolbar builds.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext tb) {
        IssueLinks_HtmlTemplateComponent.this.first = true;
        // Assumes "permittedLinks" holds an IssuesView; total drives both the empty check in
        // renderTemplate and the pager decision, so it has to be set before any output is written.
        IssueLinks_HtmlTemplateComponent.this.total = ((IssuesView)IssueLinks_HtmlTemplateComponent.this.getTemplateParameters().get("permittedLinks")).getPermittedIssuesSize();
        // Uses getPage, so a page chosen through pagerClick is reflected in the pager on the next
        // render.
        IssueLinks_HtmlTemplateComponent.this.pagerInfo = new PagerInfo(IssueLinks_HtmlTemplateComponent.this.getPage(), IssueLinks_HtmlTemplateComponent.this.total, IssueLinks_HtmlTemplateComponent.this.perPage, 5);
      }
    };

    // Clicking a detail-level link applies the entity sent as the first event parameter to the
    // shared search request, then re-renders this component.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tb"), "vm").getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueRequestDataHolder.get().getSearchRequest().setDetailLevel((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        Widget.addCommandResponseSafe(IssueLinks_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinks_HtmlTemplateComponent.this));
      }
    }));
    // Toggles hierarchy mode on the shared request holder and re-renders.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tb"), "vm").getWidget("showHierarchy").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        boolean oldValue = dto.isHierarchyMode();
        dto.setHierarchyMode(!oldValue);
        // Only when hierarchy mode is being switched on is the detail level forced to SUMMARY;
        // switching it off leaves the detail level unchanged.
        if(!oldValue) {
          IssueRequestDataHolder.get().getSearchRequest().setDetailLevel(DetailLevelImpl.SUMMARY.get());
        }
        Widget.addCommandResponseSafe(IssueLinks_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinks_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Runs on entering the component: resets the page to the first one and fixes the page size at
   * 10.
   */
  protected void onEnter() {
    this.perPage = 10;
    this.p = Integer.valueOf(0);
  }

  /**
   * Writes the tab markup, returning before any output in the hidden case. With total zero or
   * less, only the localized no-links message and a script call go inside the outer div; otherwise
   * the toolbar, a label and an item per linked issue of the current page, an optional pager and a
   * closing script call follow.
   */
  protected void renderTemplate(Map<String, Object> templateParameters, final TBuilderContext tb) {
    String id = ParameterUtil.getParameterString("issueLinks", new Object[0]);
    // Registers the element id used when this component is refreshed; the same id is handed to
    // tryRenderHidden.
    this.setRefreshElementId(id);
    boolean hidden = this.tryRenderHidden(templateParameters, tb, id);
    if(hidden) {
      return;
    }

    tb.appendIndent();
    tb.append("<div id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("issueLinks", new Object[0])));
    tb.append("\" class=\"links-tab\">");
    tb.appendNewLine();
    tb.increaseIndent();
    // Branches on the count taken from permittedLinks, not on the list that getLinksToShow later
    // produces.
    if(this.total <= 0) {
      Localizer localizer = (Localizer)ServiceLocator.getBean("localizer");
      localizer.localizedMsgForTemplateContent("IssueLinks.Issue_has_no_links", tb, new Object[0]);

      tb.appendIndent();
      tb.appendNewLine();
      tb.startContentBlock("__JAVASCRIPT_CONTENT__");
      tb.appendIndent();
      // In the empty case, the client script is given the outer div, found by its literal id.
      tb.append("fsi.updateLinkedIssueList(document.getElementById(\"issueLinks\"));");
      tb.appendNewLine();
      tb.endContentBlock();
    } else {
      // The toolbar receives only the main issue as its parameter.
      Map childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)tb.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = tb.getCurrentTemplateComponent();
      if(currentTemplateComponent != null) {
        String childTemplateName = "tb";
        // Reuses the toolbar kept from the previous pass under the name "tb" and only replaces its
        // parameters; a new toolbar is created only when none is found. The same name is used in
        // doBuildComponentTree and in the event handler lookups.
        childTemplateComponent = tb.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the toolbar is built detached, with no controller, parent
        // or name.
        childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("tb");

      // The child is registered under its template name before it is built, so later lookups by
      // that name, such as the tb then vm path in initEventHandlers, can find it.
      final TemplateComponent currentTemplateComponent1 = tb.getCurrentTemplateComponent();
      if(currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, tb);

      tb.appendIndent();
      tb.append("<div");
      tb.append(" cn=\"");
      // The cn attribute and the id both come from the "issuesContent" reference, which the
      // closing script later turns into a widget id.
      tb.append(tb.getCurrentTemplateComponent().getRefPath("issuesContent"));
      tb.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(tb);
      tb.append(" id=\"");
      tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[]{tb.getCurrentTemplateComponent().getFullLabeledInputName("issuesContent")})));
      tb.append("\"");
      tb.append(" class=\"issues-wrapper ");
      // The extra style class from IssueTabsUtil is appended after the fixed issues-wrapper class,
      // inside the same attribute.
      tb.append(IssueTabsUtil.getIssueContentStyleClass());
      tb.append("\"");
      tb.append(">");
      tb.appendNewLine();
      tb.increaseIndent();

      tb.appendIndent();
      tb.append("");
      tb.appendNewLine();

      // Casts the current component to this class, so the loop relies on the current component
      // being this instance; the page of links is computed here and again in doBuildComponentTree.
      for(final Entity iss : ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).getLinksToShow()) {
        tb.appendIndent();
        tb.append("<div");
        tb.append(" class=\"label\"");
        tb.append(">");
        tb.appendNewLine();
        tb.increaseIndent();

        tb.appendIndent();
        // Each label starts with the id of the main issue, not the linked one, followed by the
        // link role names from the main issue to the linked issue.
        tb.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)tb.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)tb.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        tb.append("&nbsp;<span>");
        tb.append(HtmlStringUtil.html(((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).getLinkTypes(iss)));
        tb.append("</span>");
        tb.appendNewLine();

        tb.decreaseIndent();
        tb.appendIndent();
        tb.append("</div>");
        tb.appendNewLine();

        // Each linked issue gets its own item child with edit set to false; it receives a new
        // issueRefreshed callback bound to this component, plus the filter data and attachActions
        // taken from this component's parameters.
        Map childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("issue", iss);
        childTemplateParameters1.put("issueRefreshed", ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).issueRefreshed());
        childTemplateParameters1.put("filterData", (FilterData)tb.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("edit", false);
        childTemplateParameters1.put("attachActions", (TemplateComponent)tb.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));

        TemplateComponent childTemplateComponent1;
        TemplateComponent currentTemplateComponent2 = tb.getCurrentTemplateComponent();
        if(currentTemplateComponent2 != null) {
          // The child name is derived from the linked issue, so an issue keeps its item component
          // across refreshes while it stays listed; issueRefreshed finds items by the same name.
          String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{iss});
          childTemplateComponent1 = tb.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }

        childTemplateComponent1.setRefName("i");
        // The linked issue is also stored as the item's call parameter.
        childTemplateComponent1.setCallParam(iss);

        final TemplateComponent currentTemplateComponent3 = tb.getCurrentTemplateComponent();
        if(currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, tb);
      }

      tb.appendIndent();
      tb.append("");
      tb.appendNewLine();

      // The pager is added only when there are more links than fit on one page; for example, total
      // 12 with perPage 10 shows it, while total 10 does not.
      if(((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).total > ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).perPage) {
        Map childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("issue", (Entity)tb.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // The pager receives the pagerInfo built before render, and a pagerClick callback that
        // stores the chosen page and refreshes this component.
        childTemplateParameters1.put("pagerInfo", this.pagerInfo);
        childTemplateParameters1.put("pagerClick", ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).pagerClick());

        TemplateComponent childTemplateComponent1;
        TemplateComponent currentTemplateComponent2 = tb.getCurrentTemplateComponent();
        if(currentTemplateComponent2 != null) {
          String childTemplateName = "ilp";
          childTemplateComponent1 = tb.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }

        childTemplateComponent1.setRefName("ilp");

        final TemplateComponent currentTemplateComponent3 = tb.getCurrentTemplateComponent();
        if(currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, tb);
      }

      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</div>");
      tb.appendNewLine();

      tb.appendIndent();
      tb.appendNewLine();
      // The script block passes the client-side content widget and the subtask link role name to
      // fsi.updateLinkedIssueList.
      tb.startContentBlock("__JAVASCRIPT_CONTENT__");
      tb.appendIndent();
      tb.append("fsi.updateLinkedIssueList(cr.findGlobal(\"");
      // Widget id and role name are escaped as string literals because they are placed inside
      // JavaScript quotes.
      tb.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tb.getCurrentTemplateComponent(), "issuesContent"))));
      tb.append("\", []), \"");
      tb.append(JsStringUtil.stringLiteral(((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getRoleName(false, ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getSubtask())));
      tb.append("\");");
      tb.appendNewLine();
      tb.endContentBlock();
    }

    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup, mirroring renderTemplate: the same condition on
   * total and the same children, names and parameters, so both passes agree on which children
   * exist. It builds nothing when total is zero or less.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext tb) {
    if(this.total > 0) {
      final Map childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", (Entity)tb.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = tb.getCurrentTemplateComponent();
      if(currentTemplateComponent != null) {
        String childTemplateName = "tb";
        childTemplateComponent = tb.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the toolbar is created from its parameters only and is not
        // registered anywhere.
        childTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, tb);

      // Iterates the same page of links that renderTemplate computes, creating or reusing one item
      // child per issue.
      for(final Entity iss : ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).getLinksToShow()) {
        final Map childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("issue", iss);
        childTemplateParameters1.put("issueRefreshed", ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).issueRefreshed());
        childTemplateParameters1.put("filterData", (FilterData)tb.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("edit", false);
        childTemplateParameters1.put("attachActions", (TemplateComponent)tb.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));

        TemplateComponent childTemplateComponent1;
        TemplateComponent currentTemplateComponent1 = tb.getCurrentTemplateComponent();
        if(currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{iss});
          childTemplateComponent1 = tb.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, tb);
      }

      // Same pager condition as in renderTemplate: more links than perPage.
      if(((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).total > ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).perPage) {
        final Map childTemplateParameters1 = TemplateComponent.newParamsMap();
        childTemplateParameters1.put("issue", (Entity)tb.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters1.put("pagerInfo", this.pagerInfo);
        childTemplateParameters1.put("pagerClick", ((IssueLinks_HtmlTemplateComponent)tb.getCurrentTemplateComponent()).pagerClick());

        TemplateComponent childTemplateComponent1;
        TemplateComponent currentTemplateComponent1 = tb.getCurrentTemplateComponent();
        if(currentTemplateComponent1 != null) {
          String childTemplateName = "ilp";
          childTemplateComponent1 = tb.getOldChildTemplateComponent(childTemplateName);
          if(childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssueLinksPager_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, tb);
      }
    }
  }

  /**
   * Returns a callback given to each item child. When an item reports its issue as refreshed, the
   * item of the previously recorded issue is closed, provided that issue differs, is still a child
   * and has "descriptionExpanded" set; for example, with item A expanded, refreshing B closes A
   * and records B.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // collapse the previously expanded issue when another one is refreshed
        if(!EntityOperations.equals(IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue, null) && !EntityOperations.equals(IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue, issue) && TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", new Object[]{IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue})) != null && ((Boolean)TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", new Object[]{IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue})).getTemplateParameters().get("descriptionExpanded")).booleanValue()) {
          ((IssueItem_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueLinks_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("i", new Object[]{IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue}))).closeIssue();
        }
        // Records the issue even when nothing was closed, so the next call compares against it.
        IssueLinks_HtmlTemplateComponent.this.expanedOrEditIssue = issue;
      }
    };
  }

  /**
   * Computes the current page of linked issues. All issues linked to the main issue are split by
   * their resolved value; drafts and issues without READ access are then dropped before paging.
   */
  private Iterable<Entity> getLinksToShow() {
    int page = getPage();
    // Skips as many visible issues as the page value, then takes page + pageSize - page, which
    // equals pageSize. With page 0 and perPage 10, 3 unresolved and 12 resolved visible issues
    // yield the 3 unresolved ones and the first 7 resolved ones.
    int pageSize = perPage;
    // Both lists are filled inside the visitor below, which is why they are final locals.
    final List<Entity> resolvedLinks = ListSequence.<Entity>fromList(new ArrayList<Entity>());
    final List<Entity> unresolvedLinks = ListSequence.<Entity>fromList(new ArrayList<Entity>());
    Sequence.fromIterable(IssueLinkPrototypeUtil.getAllLinkedIssues((Entity)this.getTemplateParameters().get("issue"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // An issue whose resolved value compares equal to null counts as unresolved, and any set
        // value puts it in the resolved list; order within each list follows getAllLinkedIssues.
        if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(it, "resolved", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
          ListSequence.<Entity>fromList(unresolvedLinks).addElement(it);
        } else {
          ListSequence.<Entity>fromList(resolvedLinks).addElement(it);
        }

      }
    });
    // unresolved issues are listed before resolved ones
    return QueryOperations.take(QueryOperations.skip(Sequence.fromIterable(QueryOperations.concat(unresolvedLinks, resolvedLinks)).where(new IWhereFilter<Entity>() {
      // Keeps only non-draft issues that grant READ access; the filter runs before skip and take,
      // so paging counts only the visible issues.
      public boolean accept(Entity it) {
        return !((IssueImpl)DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it) && ((IssueImpl)DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.READ, it);
      }
    }), page), page + pageSize - page);
  }

  /**
   * Returns the callback the pager calls with the chosen page.
   */
  private _FunctionTypes._void_P1_E0<? super Integer> pagerClick() {
    return new _FunctionTypes._void_P1_E0<Integer>() {
      public void invoke(Integer p) {
        // Stores the new page, then re-renders; the before-render hook rebuilds pagerInfo, and
        // getLinksToShow reads the new page.
        IssueLinks_HtmlTemplateComponent.this.p = p;
        Widget.addCommandResponseSafe(IssueLinks_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinks_HtmlTemplateComponent.this));
      }
    };
  }

  /**
   * Joins the role names of every link from the main issue to thatIssue into one string, separated
   * by the localized message for the "IssueLinks_TemplateController." key.
   */
  private String getLinkTypes(Entity thatIssue) {
    return IterableUtils.join(Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkRolesFromIssueToIssue((Entity)this.getTemplateParameters().get("issue"), thatIssue)), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueLinks_TemplateController.", new Object[0]));
  }

  /**
   * Page index used for paging; p is null until onEnter sets it, and in that case 0 is returned.
   */
  public int getPage() {
    return this.p == null?0:this.p.intValue();
  }
}
