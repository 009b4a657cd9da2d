/*
 * Renders a print-friendly HTML page, either for one issue or for the list of issues that a search
 * query returns within an optional folder. The "issue" template parameter picks the mode: when it
 * is null, onEnter runs the search and keeps the result in filterData along with a title and a
 * back link; otherwise the title and back link come from that issue. Before each render,
 * compactMode is set from the search request's detail level. renderTemplate then writes a header
 * with the logo and back link, followed by one child component per issue (tree view or flat) or a
 * single content child. doBuildComponentTree builds the same children without writing output.
 * Render reads the fields that onEnter and the before-render hook set, so those two must run
 * first.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Print_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Page title, set in onEnter and passed to the layout as "title" by fillLayoutParameters.
   */
  private String title;
  /**
   * Search result that feeds getIssues, getContext and every child component; onEnter assigns it
   * only when no issue parameter is given.
   */
  private FilterData filterData;
  /**
   * Target of both header links; onEnter builds it and renderTemplate HTML-escapes it when
   * writing.
   */
  private String backLink;
  /**
   * True when the search request's detail level is SUMMARY; recomputed by the before-render hook
   * and passed to each list child as "compactMode".
   */
  private boolean compactMode;


  /**
   * Constructors that take a parent but no action controller leave templateActionController null,
   * so initTemplateParameters falls back to the superclass.
   */
  public Print_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Print_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * With an action controller, initTemplateParameters rebuilds "folderId", "q" and "issue" from
   * the action's string parameters.
   */
  public Print_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Print_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * Top-level instances with neither controller nor parent use the fixed template name "Print".
   */
  public Print_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Print", templateParameters);
  }

  public Print_RootHtmlTemplateComponent() {
    super(null, null, "Print");
  }


  /**
   * Registers the hook that sets compactMode before rendering, so the CSS class and the child
   * parameters see the current detail level.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // The detail level is compared as an entity with DetailLevelImpl.SUMMARY; any other level,
        // including none, gives false.
        compactMode = EntityOperations.equals(IssueRequestDataHolder.get().getSearchRequest().getDetailLevel(), DetailLevelImpl.SUMMARY.get());

      }
    };
  }

  /**
   * Hands the layout the title from onEnter and an "fsi" flag that is true exactly when an issue
   * parameter is present.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", title);
    MapSequence.fromMap(templateParameters).put("fsi", !EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null));
  }
  /**
   * With an issue, access requires READ on that issue. Without one, the current user needs
   * READ_ISSUE or CREATE_ISSUE; for example, a user holding only CREATE_ISSUE can still print a
   * search result list.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return !(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.READ, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) : (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
  }
  /**
   * Prepares title, backLink and, in list mode, filterData; the render methods read all of them
   * afterwards.
   */
  protected void onEnter() {
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("issue")), null)) {
      // The folder is held in a wrapper so the anonymous predicate below can read a value assigned
      // after the wrapper is created.
      final Wrappers._T<Entity> folder = new Wrappers._T<Entity>(null);
      // A null or empty folderId skips both the lookup and the access check, so folder stays null
      // when passed to search.
      if (isNotEmpty_p54vf6_a0b0a0d(((String) getTemplateParameters().get("folderId")))) {
        // After the lookup, checkAccess gets a predicate that is true only if a folder was found,
        // plus a localized not-found message naming the requested folderId.
        folder.value = IssueFolderUtil.findById(((String) getTemplateParameters().get("folderId")));
        ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          @Override
          public Boolean invoke(Entity it) {
            return !(EntityOperations.equals(folder.value, null));
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "PrintIssues_RootTemplateController.Project_with_key_{0}_is_not_found", new Object[]{((String) getTemplateParameters().get("folderId"))}), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      }
      // The search runs on the raw "q" value and the folder found above; the resulting filterData
      // carries the folder that the title and getContext use.
      filterData = IssueRequestDataHolder.get().getSearchRequest().search(((String) getTemplateParameters().get("q")), folder.value);
      // The title uses the folder from the search result rather than the folderId parameter,
      // together with the query and the application name.
      this.title = SpecialFolders.getPageTitle(filterData.getFolder(), ((String) getTemplateParameters().get("q")), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
      // The list back link leads to the "Issues" template and carries folderId and q unchanged.
      backLink = UrlUtil.getHtmlTemplateUri(
        "Issues",
        "folderId",
        new QueryParameter[]{
          new QueryParameter("folderId", ((String) getTemplateParameters().get("folderId")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))),
          new QueryParameter("q", ((String) getTemplateParameters().get("q")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))
        }
      );
    } else {
      // In single-issue mode the title is the issue's own title, and filterData is not assigned
      // here.
      title = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getTitle(((Entity) getTemplateParameters().get("issue")));
      // The single-issue back link leads to the "Issue" template by issue id; the query travels
      // under the name "query" here, not "q".
      backLink = UrlUtil.getHtmlTemplateUri(
        "Issue",
        "issueId",
        new QueryParameter[]{
          new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getId(((Entity) getTemplateParameters().get("issue"))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))),
          new QueryParameter("query", ((String) getTemplateParameters().get("q")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))
        }
      );
    }
  }
  /**
   * Writes the page. Each increaseIndent is matched by a decreaseIndent, and every dynamic value
   * goes through HtmlStringUtil.html before it is appended.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Body
    builderContext.appendIndent();
    builderContext.append("<div class=\"print__content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"print__header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"print__header_back-link print__header_logo-back-link ");
    // In single-issue mode the logo link gets the extra class "print__header_logo-fsi"; in list
    // mode the class list simply ends with a space.
    if (!(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null))) {
      builderContext.append("print__header_logo-fsi");
    }
    builderContext.append("\" href=\"");
    builderContext.append(HtmlStringUtil.html(backLink));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The logo URL is read from the applicationMetaData entity looked up through the service
    // locator.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    // The logo height is fixed at 25 and written through the same escaping helper as the other
    // attribute values.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(25)));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" class=\"print__logo\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The query line appears only in list mode, where onEnter has set filterData, so
    // filterData.getFilter() is not reached with a null filterData.
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print__query\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a class=\"print__header_back-link\" href=\"");
      builderContext.append(HtmlStringUtil.html(backLink));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // getContext returns the folder query followed by a space, or a single space, so it stays
      // apart from the input query written on the next line.
      builderContext.append(HtmlStringUtil.html(((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContext()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(filterData.getFilter().getInputQuery()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Content
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) {
      builderContext.appendIndent();
      // The class value is assembled in pieces. With compact and hierarchy both on it reads
      // "print__issue-list print__issue-list_compact print__issue-list_hierarchy"; with neither it
      // is "print__issue-list" followed by two spaces.
      builderContext.append("<div class=\"print__issue-list ");
      if (compactMode) {
        builderContext.append("print__issue-list_compact");
      }
      builderContext.append(" ");
      // isShowHierarchy is read here for the CSS class and again below to choose the child
      // component type.
      if (IssueRequestDataHolder.get().getSearchRequest().isShowHierarchy()) {
        builderContext.append("print__issue-list_hierarchy");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (IssueRequestDataHolder.get().getSearchRequest().isShowHierarchy()) {
        // The hierarchy is built from the capped list that getIssues returns, and one tree-view
        // child is rendered for each top-level node.
        for (IssueHierarchyNode hierarchy : IssueHierarchyNode.buildHierarchy(((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues(), filterData, null).getChildren()) {
          Map<String, Object> childTemplateParameters = newParamsMap();
          childTemplateParameters.put("hierarchy", hierarchy);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          // Child template invocation
          {
            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              // The child name combines "i" with the node's issue, so a child from an earlier
              // build with the same issue is found again and reused with fresh parameters.
              String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{hierarchy.getIssue()});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // With no current component, the child is created detached, with no parent and no
              // name.
              childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            // refName "i" and the issue as callParam tag the child per issue; doBuildComponentTree
            // does not set these.
            childTemplateComponent.setRefName("i");
            childTemplateComponent.setCallParam(hierarchy.getIssue());
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // The child is registered under its name so that a later build can find it through
              // getOldChildTemplateComponent.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          // The builder is flushed after every rendered issue rather than once at the end.
          builderContext.flush();
        }
      } else {
        // The flat list gets one PrintIssuesContent child per issue, named and reused in the same
        // way as the tree-view children.
        for (Entity issue : ((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues()) {
          Map<String, Object> childTemplateParameters = newParamsMap();
          childTemplateParameters.put("issue", issue);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          // Child template invocation
          {
            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{issue});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("i");
            childTemplateComponent.setCallParam(issue);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.flush();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // The single-issue child uses the fixed name "PrintIssuesContent" and gets "fsi" set to true
      // but no compactMode.
      Map<String, Object> childTemplateParameters = newParamsMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("fsi", true);
      // Child template invocation
      {
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "PrintIssuesContent";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("PrintIssuesContent");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the print__content div opened at the start, balancing that first increaseIndent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the same child components as renderTemplate without writing markup. Child names and
   * types have to match renderTemplate's so that the components reused during rendering are the
   * ones created here.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) {
      if (IssueRequestDataHolder.get().getSearchRequest().isShowHierarchy()) {
        // The hierarchy and the issue list are computed again here, since getIssues runs the query
        // again on every call.
        for (IssueHierarchyNode hierarchy : IssueHierarchyNode.buildHierarchy(((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues(), filterData, null).getChildren()) {
          Map<String, Object> childTemplateParameters = newParamsMap();
          childTemplateParameters.put("hierarchy", hierarchy);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          // Child template invocation
          {
            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{hierarchy.getIssue()});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              // Unlike renderTemplate, this registers the child on currentTemplateComponent
              // directly, inside the non-null branch.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // The detached fallback uses the parameters-only constructor, which also takes the
              // child's default template name.
              childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      } else {
        for (Entity issue : ((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues()) {
          Map<String, Object> childTemplateParameters = newParamsMap();
          childTemplateParameters.put("issue", issue);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          // Child template invocation
          {
            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{issue});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    } else {
      Map<String, Object> childTemplateParameters = newParamsMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("fsi", true);
      // Child template invocation
      {
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "PrintIssuesContent";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
  /**
   * Takes at most maxExportItems issues from filterData and copies them into a list; for example,
   * a limit of 100 with 250 matches yields the first 100. It needs filterData set, which only list
   * mode provides.
   */
  private Iterable<Entity> getIssues() {
    return Sequence.fromIterable(QueryOperations.take(filterData.getIssues(true, true), (Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null))).toListSequence();
  }
  /**
   * Returns the folder's ordered-issues query followed by a space, or just " " when filterData or
   * its folder is null or the folder is hidden.
   */
  private String getContext() {
    Entity folder = (filterData != null ? filterData.getFolder() : null);
    return (!(EntityOperations.equals(folder, null)) && !(SpecialFolders.isHidden(folder)) ? IssueFolderUtil.getOrderedIssuesProvider(folder).getQuery() : "") + " ";
  }
  /**
   * Only a template-controller instance rebuilds its parameters from the action; any other
   * instance uses the superclass's parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Restoring parameters from action parameters (only for template controller)
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = newParamsMap();
      // Each action parameter arrives as a string and is converted by typeConvertManager; "issue"
      // is converted into an Entity, the others stay Strings.
      MapSequence.fromMap(rootMap).put("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("folderId")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("q")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("issue", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("issue")), Entity.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
  /**
   * Both null and "" count as empty, so either value skips the folder lookup in onEnter.
   */
  public static boolean isNotEmpty_p54vf6_a0b0a0d(final String str) {
    return str != null && str.length() > 0;
  }
}
