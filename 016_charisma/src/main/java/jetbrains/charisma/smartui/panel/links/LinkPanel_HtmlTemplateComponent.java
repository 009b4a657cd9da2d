/*
 * Renders an issue's links as HTML, one block per link role, and handles clicks on the remove
 * control shown beside each link. view() loads an IssuesView once and stores it in the template
 * parameters, so rendering and the later click handler work on the same object. canLink() decides
 * both whether remove controls are written and whether a click is acted on. The handler finds the
 * clicked link by id, unlinks it, reloads the view and requests a refresh of this component, which
 * targets the element id that renderTemplate records.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The links of an issue, grouped by role ("depends on", "is required for", ...): in each group
 * the linked issues the user may read (unresolved first), with the number of those not shown; a
 * user who may link the issue can remove a link. Parameters: "issue"; "permittedLinkedIssues",
 * the links as already loaded (an IssuesView; loaded here when absent); "cssClass"; "FSI".
 */
public class LinkPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors only forward to TemplateComponent: those without a controller or parent pass
   * null for it, and those without a reference name use "LinkPanel".
   */
  public LinkPanel_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public LinkPanel_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "LinkPanel", params);
  }

  public LinkPanel_HtmlTemplateComponent() {
    super(null, null, "LinkPanel");
  }
  /**
   * Returns null when no "issue" parameter was given.
   */
  private Entity issue() {
    return (Entity) getTemplateParameters().get("issue");
  }

  /**
   * A view supplied by the caller is used as is; otherwise the first call loads one and stores it,
   * so every later call on this component returns that same object.
   */
  private IssuesView view() {
    IssuesView view = (IssuesView) getTemplateParameters().get("permittedLinkedIssues");
    if (view == null) {
      view = IssuesView.get(issue());
      getTemplateParameters().put("permittedLinkedIssues", view);
    }
    return view;
  }

  /**
   * Evaluated anew on each call, against the persistent Issue class of the current issue.
   */
  private boolean canLink() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue(), "Issue")).isAccessible(Operation.LINK, issue());
  }

  protected void initEventHandlers() {
    // The rendered remove anchor carries this widget's ref path as cn and the link id as p0, which
    // is how a click reaches this handler.
    addEventHandler(new TemplateEventHandler(getWidget("unlink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The permission is checked again here because the click is a separate request from the
        // rendering that showed the control.
        if (!canLink()) {
          return;
        }
        // Parameter 0 is the p0 attribute written during rendering, the link's id.
        String linkId = (String) HtmlComponentUtil.getParameter(0, String.class);
        IssuesView view = view();
        // Searches every role group; the first link with a matching id is removed, and if none
        // matches nothing changes and no refresh is sent.
        for (IssuesView.LinkedIssuesInfo info : view.getLinkedIssues().values()) {
          for (Link link : info.getIssueLinks()) {
            if (link.getId().equals(linkId)) {
              link.unlink();
              // Reloading the shared view before the refresh keeps the removed link out of the
              // re-rendered panel; the return right after stops the loops over the view that just
              // changed.
              view.init();
              Widget.addCommandResponseSafe(LinkPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(LinkPanel_HtmlTemplateComponent.this));
              return;
            }
          }
        }
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("links")});
    // Recorded before either early return, so a refresh can find the element whether the panel
    // renders hidden, empty or full.
    setRefreshElementId(elementId);
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    IssuesView view = view();
    // With no links an empty div with the same id is still written, so a later refresh has an
    // element to replace.
    if (!view.hasLinks()) {
      builderContext.appendIndent();
      builderContext.append("<div id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("links")})));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
      return;
    }
    String cssClass = (String) getTemplateParameters().get("cssClass");
    // Computed once per render and reused for every link row.
    boolean canLink = canLink();
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    builderContext.appendIndent();
    builderContext.append("<div class=\"links-panel");
    // For example cssClass "wide" gives class="links-panel wide"; null or empty adds nothing.
    if (cssClass != null && cssClass.length() > 0) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(cssClass));
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("links")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One group div per DirectedLink, in the view's map order, holding the role caption, a row per
    // link, then the "more" line.
    for (Map.Entry<DirectedLink, IssuesView.LinkedIssuesInfo> group : view.getLinkedIssues().entrySet()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"links-panel__group\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"links-panel__role\">");
      builderContext.append(HtmlStringUtil.html(group.getKey().getCapitalizedRole()));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      for (Link link : group.getValue().getIssueLinks()) {
        // Each row shows the link's target issue: its id as a link to the Issue page, its summary,
        // and the extra "resolved" class when resolved.
        Entity target = link.getTo();
        IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue");
        String id = impl.getId(target);
        builderContext.appendIndent();
        builderContext.append("<div class=\"links-panel__issue");
        if (impl.isResolved(target)) {
          builderContext.append(" resolved");
        }
        builderContext.append("\"><a class=\"issueId\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", id, convert)})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(id));
        builderContext.append("</a> <span class=\"issue-summary\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(target, "summary", String.class, null)));
        builderContext.append("</span>");
        // &#215; renders as the multiplication sign used as the remove button.
        if (canLink) {
          builderContext.append("<a cn=\"");
          builderContext.append(getRefPath("unlink"));
          builderContext.append("\" p0=\"");
          builderContext.append(HtmlStringUtil.html(link.getId()));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" class=\"links-panel__unlink\" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LinkPanel.Remove_link")));
          builderContext.append("\" href=\"javascript:void(0)\">&#215;</a>");
        }
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // When the view reports, say, 3 issues not shown for this role, the localized "and {number}
      // more" message is filled with 3; zero writes no line.
      int more = view.getMore(group.getKey());
      if (more > 0) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"links-panel__more\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LinkPanel.and_{number}_more", more)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Balances the increaseIndent at the opening div; the inner one is balanced per group above.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
