/*
 * Renders the sidebar block of an issue view as HTML and handles server-side clicks that expand
 * its voters, watchers and boards lists. onEnter fills in missing boolean parameters and stores
 * permission results and the issue's foreign links in fields. renderTemplate and
 * doBuildComponentTree read those fields to decide which children exist, and both must apply the
 * same conditions so the built tree matches the markup. The properties child is always built; the
 * links, titles and lists appear only when allowRegularUiUpdate is true, further gated by
 * newIssue, guest status and permissions. Click handlers and the vote callback find children by
 * ref name and queue client scripts.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.CompetitorIssueLinksProvider;
import jetbrains.charisma.persistent.CompetitorIssueLinksProviders;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Children use fixed names: vp for properties, CompetitorLinks, vt and ivl for voters, wt and iwl
 * for watchers, bt and ibl for boards. The event handlers, voteChanged and toggleTitle fetch
 * children by these same names, so renaming a ref in one place must be repeated in all of them.
 */
public class IssueSubcontent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter from the VIEW_VOTERS check on the issue. It gates only the voters list child,
   * in both rendering and tree building; the voters title depends on newIssue and guest status
   * instead.
   */
  private boolean votersIsVisible;
  /**
   * True when the current user may view watchers or update watches on the issue. It gates the
   * watchers title, the watchers list and the script that forces their count update.
   */
  private boolean watchersIsVisible;
  /**
   * Link provider for the issue, fetched in onEnter. When it is null, the import-info block and
   * the CompetitorLinks child are skipped in both renderTemplate and doBuildComponentTree.
   */
  private CompetitorIssueLinksProvider foreignLinks;

  /**
   * Each constructor only forwards to TemplateComponent. The ones taking a parent or an action
   * controller also take the ref name from the caller.
   */
  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super (actionController, null, refName, templateParameters);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super (actionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Standalone forms with no controller and no parent use the fixed ref name IssueSubcontent. The
   * parameters map must still carry issue, because onEnter casts and reads it.
   */
  public IssueSubcontent_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueSubcontent", templateParameters);
  }

  public IssueSubcontent_HtmlTemplateComponent() {
    super(null, null, "IssueSubcontent");
  }

  /**
   * Registers three click handlers, each bound to the click event name of a title widget inside a
   * child: votersTitle in vt, boardsTitle in bt and watchersTitle in wt. Every handler runs in the
   * same order: load the matching list child, flip the caret on its title, then tell the client
   * container to toggle its sidebar list.
   */
  protected void initEventHandlers() {
    // The event name is resolved through FakeTemplateComponent.getChild, so the handler can be
    // registered before the vt child has been built in this request.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vt").getWidget("votersTitle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The list child is looked up by name when the click arrives. It is absent when the voters
        // list was not built (no VIEW_VOTERS, newIssue set, or allowRegularUiUpdate false), and
        // loadVotersList then does nothing.
        IssueSubcontent_HtmlTemplateComponent.loadVotersList((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("ivl"));
        // Tab 1 selects the voters title in the script that toggleTitle emits; watchers use 2 and
        // boards use 3.
        IssueSubcontent_HtmlTemplateComponent.this.toggleTitle(1);
        // The eval response runs on the client and fires TOGGLE_SIDEBAR_LIST on the
        // subContentContainer element. Its id is resolved from this component's widget while the
        // script text is built, and the widget id is inserted through JsStringUtil.stringLiteral
        // inside the quotes.
        IssueSubcontent_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "subContentContainer"))));
            builderContext.append("\", [])).trigger(charisma.smartui.SidebarToolbar.TOGGLE_SIDEBAR_LIST);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueSubcontent_HtmlTemplateComponent.this)));
      }
    }));

    // Same flow for the boards section. The boards title and list exist whenever
    // allowRegularUiUpdate is true, with no permission or guest check.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bt").getWidget("boardsTitle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueSubcontent_HtmlTemplateComponent.loadBoardsList((IssueBoardsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("ibl"));
        // Tab 3 picks the boardsTitle element in toggleTitle's switch.
        IssueSubcontent_HtmlTemplateComponent.this.toggleTitle(3);
        IssueSubcontent_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "subContentContainer"))));
            builderContext.append("\", [])).trigger(charisma.smartui.SidebarToolbar.TOGGLE_SIDEBAR_LIST);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueSubcontent_HtmlTemplateComponent.this)));
      }
    }));

    // Watchers handler; it also refreshes the count after loading, which the voters and boards
    // handlers do not.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "wt").getWidget("watchersTitle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueSubcontent_HtmlTemplateComponent.loadWatchersList((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl"));
        // Tab 2 picks the watchersTitle element in toggleTitle's switch.
        IssueSubcontent_HtmlTemplateComponent.this.toggleTitle(2);
        // After the load and the caret flip, the watchers count is updated with the flag false,
        // while the initial render's script asks for a forced update. The helper skips a missing
        // iwl child, which happens when watchersIsVisible was false.
        IssueSubcontent_HtmlTemplateComponent.updateWatchersCount((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl"));
        IssueSubcontent_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "subContentContainer"))));
            builderContext.append("\", [])).trigger(charisma.smartui.SidebarToolbar.TOGGLE_SIDEBAR_LIST);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueSubcontent_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Runs before rendering and tree building, which read the three fields set here. Until it runs
   * they hold false and null, which would hide the voters list, the watchers children and the
   * foreign links.
   */
  protected void onEnter() {
    // Missing flags default to false because renderTemplate and doBuildComponentTree cast them to
    // Boolean and unbox them in conditions, which throws on null. A caller that passes an explicit
    // value keeps it.
    if (getTemplateParameters().get("newIssue") == null) {
      getTemplateParameters().put("newIssue", false);
    }
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // The issue parameter is required. It is cast to Entity, mapped by DnqUtils to its IssueImpl,
    // and that instance is asked whether the operation is allowed on the same entity.
    this.votersIsVisible = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.VIEW_VOTERS, (Entity) getTemplateParameters().get("issue"));
    // Watchers are visible if either VIEW_WATCHERS or UPDATE_WATCHES is granted. Because of
    // short-circuit evaluation, the second check runs only when the first one fails.
    this.watchersIsVisible = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.VIEW_WATCHERS, (Entity) getTemplateParameters().get("issue")) || ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE_WATCHES, (Entity) getTemplateParameters().get("issue"));
    // The provider bean is looked up by name on each entry, and its forIssue result is kept as is,
    // null included.
    this.foreignLinks = ((CompetitorIssueLinksProviders) ServiceLocator.getBean("competitorIssueLinks")).forIssue((Entity) getTemplateParameters().get("issue"));
  }

  /**
   * Writes two nested divs, subContent and then subContentContainer. Inside them go the properties
   * child and, when allowRegularUiUpdate is true, a bottom block holding the links, voters,
   * watchers and boards children, followed by deferred scripts. Each child is reused from the
   * previous render when one exists under the same name, otherwise created. Every condition here
   * must stay in step with doBuildComponentTree.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is built from the same arguments that checkId later receives for the id attribute, so
    // the refresh target and the written id come from the same inputs.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent")});
    setRefreshElementId(id);

    // When the base class reports that it handled a hidden render, nothing below runs: no markup,
    // no children and no scripts are produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of the subContent widget, matching the widget name
    // used for the id below.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subContent"));
    
    builderContext.append("\"");
    // Template parameter attributes are appended between cn and id, in the same order as for the
    // inner container.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The checked id passes through HtmlStringUtil.html before it is placed inside the quoted
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent")})));
    builderContext.append("\"");
    
    // Each optional class is preceded by a space whether or not it is written. Example: newIssue
    // true, allowRegularUiUpdate false, fsi false and a guest user give "subcontent
    // vertical-properties vertical-properties_create  vertical-properties-east ".
    builderContext.append(" class=\"subcontent vertical-properties ");
    // The two create classes exclude each other: _create when newIssue is set without
    // allowRegularUiUpdate, _create_new when both are true, and neither when newIssue is false.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("vertical-properties_create");
    }
    
    builderContext.append(" ");
    // Same pair of flags as the line above, with the second one not negated.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) && ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("vertical-properties_create_new");
    }
    
    builderContext.append(" ");
    // West only when the displayed profile asks for properties on the left and the user is not a
    // guest, so a guest always gets east. The profile is still fetched for a guest, because the
    // left operand is evaluated first.
    builderContext.append(((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft() && !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()) ? "vertical-properties-west" : "vertical-properties-east");
    
    builderContext.append(" ");  
    // fsi is non-null here only because onEnter put a default.
    if(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.append("vertical-properties_fsi");
    }    
    builderContext.append("\"");


    
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Inner container whose widget id is used by the click scripts and the SidebarToolbar setup to
    // find this element on the client.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subContentContainer"));
    
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContentContainer")})));
    builderContext.append("\"");
    
    builderContext.append(" class=\"");
    // The toolbar class is added only for an existing issue with allowRegularUiUpdate true, the
    // same case in which the voters title can appear.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")))) {
      builderContext.append("fsi__toolbar");
    }
    
    builderContext.append("\"");
    
    
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The properties child receives the issue, both flags and three callbacks taken from this
      // component's parameters. onEnter sets no default for the callbacks, so any of them is null
      // when the caller did not supply it.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("onProjectChange", ((_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange")));
      childTemplateParameters.put("newIssue", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")));
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      childTemplateParameters.put("fieldsGetter", ((_FunctionTypes._return_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldsGetter")));
      childTemplateParameters.put("mandatoryFieldsGetter", ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldsGetter")));

      // Pattern used for every child below: take the instance kept from the previous render under
      // this name and replace its parameters, or create one attached to this parent. Then set its
      // ref name, register it with the current component and render it into the same builder.
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
          String childTemplateName = "vp";
          // A reused child keeps its identity across renders; only its parameter map is replaced.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
      } else {
          // With no current component, the child gets no controller, parent or ref name, and the
          // ref name is set right after.
          childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
  // The ref name is set in both branches so that later lookups by vp work however the child was
  // obtained.
  childTemplateComponent.setRefName("vp");
  currentTemplateComponent = builderContext.getCurrentTemplateComponent();
  if (currentTemplateComponent != null) {
      // The current component is read again after construction and then registered.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
  }


      // Writes the child's markup inline at the current indent inside subContentContainer.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The whole bottom block is skipped for the plain properties view. doBuildComponentTree
    // applies the same gate, so those children then do not exist and the click handlers find null.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"fsi__sidebar__bottom\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // foreignLinks is only set in onEnter; null means no fsi_jira-meta wrapper and no
      // CompetitorLinks child.
      if (foreignLinks != null) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"fsi_jira-meta\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"import-info\">");
        {
          // The links child gets only the issue and the provider.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          // The provider fetched in onEnter is handed on, so the child does not need to look it up
          // again.
          childTemplateParameters.put("foreignLinks", foreignLinks);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              String childTemplateName = "CompetitorLinks";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new CompetitorLinks_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
          } else {
              childTemplateComponent = new CompetitorLinks_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
      childTemplateComponent.setRefName("CompetitorLinks");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }


          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        // Closes the indent opened for the fsi_jira-meta div before its closing tag is written.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Voting UI is skipped for an issue that is being created: with newIssue true neither the
      // voters title nor the voters list is built, while watchers and boards still are.
      if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")))) {
        // Guests get no voters title, but they can still get the voters list when VIEW_VOTERS was
        // granted to them.
        if (!(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
            // A new callback from voteChanged is created on each render and passed to the title.
            // The cast assumes the current component is an instance of this class.
            childTemplateParameters.put("voteChanged", (((IssueSubcontent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged()));

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "vt";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new VotersTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
          } else {
              childTemplateComponent = new VotersTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
      childTemplateComponent.setRefName("vt");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }


            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }
        // votersIsVisible was fixed in onEnter and is not checked again during the render.
        if (votersIsVisible) {
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            // Voters list parameters: the issue and the update flag, nothing else.
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
            
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "ivl";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
            } else {
              childTemplateComponent = new IssueVotersList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            
            childTemplateComponent.setRefName("ivl");
            
            currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            
            // An anonymous AbstractWrapper is built around the list child and not kept in a
            // variable; its override answers false to shouldRenderUnWrapped. Only the three list
            // children (ivl, iwl, ibl) get such a wrapper, never the titles.
            new AbstractWrapper(childTemplateComponent) {
              @Override
              public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                return false;
              }
            };
            
            
            // The wrapper has been created before the child is rendered.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }
      }
      // The watchers title and list depend only on watchersIsVisible, not on newIssue or guest
      // status.
      if (watchersIsVisible) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              String childTemplateName = "wt";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new WatchersTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
          } else {
              childTemplateComponent = new WatchersTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // Set to wt so that the watchers click handler and toggleTitle case 2 can find this
          // title.
          childTemplateComponent.setRefName("wt");
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }

          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        {
          // The watchers list gets only the issue and the flag; its count is requested by the
          // script emitted below.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "iwl";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssueWatchersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssueWatchersList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          
          // The name iwl is what the watchers handler, voteChanged and the script below use to
          // reach this child.
          childTemplateComponent.setRefName("iwl");
          
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          
          
          // Same wrapper as for the voters list, with shouldRenderUnWrapped answering false.
          new AbstractWrapper(childTemplateComponent) {
            @Override
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          
          
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.appendNewLine();
        
        // Written into the __JAVASCRIPT_CONTENT__ content block: it calls the watchers list's
        // updateCount method through its event path with force set to true.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        {
          builderContext.appendIndent();
          builderContext.append("Webr.Event.callMethod(\"");
          // The event path is read from the iwl child registered just above, so this lookup
          // depends on that child having been added earlier in the same render.
          builderContext.append(JsStringUtil.stringLiteral(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "iwl").getEventPath("methodCall_updateCount")));
          builderContext.append("\", {__param__force: true});");
          builderContext.appendNewLine();
        }
        builderContext.endContentBlock();
      }
      {
        // The boards title and list are built in every render where allowRegularUiUpdate is true,
        // with no permission or guest check.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "bt";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssueBoardsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
        } else {
            childTemplateComponent = new IssueBoardsTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("bt");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }


        // Rendered like the other titles, without a wrapper.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ibl";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueBoardsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueBoardsList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        
        // The name ibl is what the boards click handler and the script below use to find this
        // child.
        childTemplateComponent.setRefName("ibl");
        
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        
        
        // The boards list gets the same wrapper as the voters and watchers lists.
        new AbstractWrapper(childTemplateComponent) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        
        
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendIndent();
      builderContext.appendNewLine();
      
      // Like the watchers script, but with an empty parameter object, so the boards count update
      // runs without the force parameter.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      {
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        // Read from the ibl child registered just above in this render.
        builderContext.append(JsStringUtil.stringLiteral(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ibl").getEventPath("methodCall_updateCount")));
        builderContext.append("\", {});");
        builderContext.appendNewLine();
      }
      
      builderContext.endContentBlock();
      // Closes the indent opened for the fsi__sidebar__bottom div, before its closing tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    
    // Emitted on every full render, with or without the bottom block. After a 100 ms timeout the
    // client builds a SidebarToolbar around subContentContainer through ToolbarGuard.get, then
    // logs which side the properties are shown on.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    {
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The widget id is written into the quoted argument of cr.findGlobal, the same lookup the
      // click scripts use.
      builderContext.append("ToolbarGuard.get(new charisma.smartui.SidebarToolbar(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "subContentContainer"))));
      builderContext.append("\", [])));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("if (");
      // The guest check runs on the server and is written as a literal. A guest's script reads "if
      // (false)", so tracking never runs for guests; a signed-in user who shows properties on the
      // left gets "if (true)" and the label "properties-on-the-left__true".
      builderContext.append(Boolean.toString(!(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())));
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("analytics.trackEvent(\"Fsi\", \"properties-on-the-left__\" + ");
      // The profile is looked up on the server even for guests, because the literal is written
      // whatever the check above produced.
      builderContext.append(Boolean.toString(((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft()));
      builderContext.append(");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // The timeout delay is 100 ms.
      builderContext.append("}, 100);");
      builderContext.appendNewLine();
    }
    builderContext.endContentBlock();
    // The two decreases close the indents opened for subContentContainer and subContent, in
    // reverse order of opening.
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
   * Builds the same children as renderTemplate under the same conditions, but through
   * buildComponentTree, which writes no markup. Here each child is registered inside the reuse
   * branch. With no current component the single-argument constructor is used, and setRefName is
   * never called.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("onProjectChange", ((_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange")));
      childTemplateParameters.put("newIssue", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")));
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      childTemplateParameters.put("fieldsGetter", ((_FunctionTypes._return_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldsGetter")));
      childTemplateParameters.put("mandatoryFieldsGetter", ((_FunctionTypes._return_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mandatoryFieldsGetter")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
          String childTemplateName = "vp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registered with the parent under its template name before its own subtree is built.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Only the parameters are passed here; the parent and ref name are left to the
        // constructor.
        childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child's subtree without rendering it.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Mirrors the allowRegularUiUpdate gate in renderTemplate. When changing either method, keep
    // both in step so the tree and the markup contain the same children.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      // Same foreignLinks test as in renderTemplate.
      if (foreignLinks != null) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("foreignLinks", foreignLinks);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              String childTemplateName = "CompetitorLinks";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new CompetitorLinks_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new CompetitorLinks_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // Same nesting of newIssue, guest status and votersIsVisible as in renderTemplate.
      if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")))) {
        if (!(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
            // As in renderTemplate, a new vote callback is created on each build.
            childTemplateParameters.put("voteChanged", (((IssueSubcontent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged()));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "vt";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new VotersTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new VotersTitle_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
        // The voters list here also depends only on the permission stored in onEnter.
        if (votersIsVisible) {
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "ivl";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                  childTemplateComponent = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new IssueVotersList_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
      // Same watchersIsVisible gate covering both the watchers title and the watchers list.
      if (watchersIsVisible) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              String childTemplateName = "wt";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new WatchersTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new WatchersTitle_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
              String childTemplateName = "iwl";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueWatchersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new IssueWatchersList_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      {
        // The boards title and list are built unconditionally inside the allowRegularUiUpdate
        // gate, as in renderTemplate.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "bt";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssueBoardsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueBoardsTitle_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "ibl";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new IssueBoardsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueBoardsList_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Builds the callback that is passed to the voters title as its voteChanged parameter. It
   * refreshes the watchers list if present, refreshes the voters list, updates the voters title
   * count, and then forwards to the voteChanged callback this component received from its own
   * caller. Each child lookup may return null when that child was not built.
   */
  private _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The map is read again on each step instead of caching the child.
        if ((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl") != null) {
          // A watchers list whose template is already loaded is reloaded in full; one that is not
          // loaded only gets a forced count update.
          if (!(((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl")).isTemplateNotLoaded())) {
            ((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl")).reload();
          } else {
            ((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl")).updateCount(true);
          }
        }
        // Both helpers skip a null child, for example when the voters list is hidden by permission
        // or the user is a guest.
        refreshVotersList((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("ivl"));
        // The title count is updated after the list refresh has been queued.
        updateVotersTitleCount((VotersTitle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("vt"));
        // Chains to the caller's own voteChanged parameter; null means there is no outer listener.
        if (((_FunctionTypes._void_P0_E0) IssueSubcontent_HtmlTemplateComponent.this.getTemplateParameters().get("voteChanged")) != null) {
          ((_FunctionTypes._void_P0_E0) IssueSubcontent_HtmlTemplateComponent.this.getTemplateParameters().get("voteChanged")).invoke();
        }
      }
    };
  }

  /**
   * Emits a client script that picks one title element by tabId and swaps the caret-down and
   * caret-right classes on its toggler icon, so each call flips the arrow. Tab 1 is voters (vt), 2
   * is watchers (wt) and 3 is boards (bt). The widget ids for all three cases are resolved while
   * the script is built, whichever tab is requested.
   */
  private void toggleTitle(final int tabId) {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var el;");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("switch (");
        // tabId is written as a number literal. Example: toggleTitle(2) yields "switch (2)", and
        // the case 2 branch assigns the watchersTitle element.
        builderContext.append(String.valueOf(tabId));
        builderContext.append(") {");
        builderContext.appendNewLine();
        {
          builderContext.appendIndent();
          builderContext.append("case 1:");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Case 1 resolves the votersTitle widget inside the vt child.
          builderContext.append("el = cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "vt"), "votersTitle"))));
          builderContext.append("\", []);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("break;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
        }
        {
          builderContext.appendIndent();
          builderContext.append("case 2:");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("el = cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "wt"), "watchersTitle"))));
          builderContext.append("\", []);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("break;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
        }
        {
          builderContext.appendIndent();
          builderContext.append("case 3:");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("el = cr.findGlobal(\"");
          // Case 3 resolves the boardsTitle widget inside the bt child.
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "bt"), "boardsTitle"))));
          builderContext.append("\", []);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("break;");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
        }

        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The icon is searched for within the chosen title element only.
        builderContext.append("var toggler = $(el).find(\".fsi__sidebar-dropdown__list-toggler__icon\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Toggling both classes swaps one for the other when exactly one of them is present, which
        // turns a down arrow into a right arrow and back.
        builderContext.append("toggler.toggleClass(\"ring-font-icon_caret-down\").toggleClass(\"ring-font-icon_caret-right\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

      }
    }, false, this)));
  }

  /**
   * Each static helper takes a child found by name and returns silently on null, since any of
   * these children may be absent. The load result is queued on the child itself through
   * addCommandResponseSafe.
   */
  private static void loadVotersList(IssueVotersList_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.load(component));
    }
  }

  /**
   * Boards counterpart of loadVotersList, called from the boards click handler.
   */
  private static void loadBoardsList(IssueBoardsList_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.load(component));
    }
  }

  /**
   * Watchers counterpart, called before the count update in the watchers click handler.
   */
  private static void loadWatchersList(IssueWatchersList_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.load(component));
    }
  }

  /**
   * Unforced count update, used after the watchers list is expanded.
   */
  private static void updateWatchersCount(IssueWatchersList_HtmlTemplateComponent component) {
    if (null != component) {
      component.updateCount(false);
    }
  }

  /**
   * Queues a refresh instead of a load; used from the vote callback to redraw the voters list.
   */
  private static void refreshVotersList(IssueVotersList_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Recounts the votes on the title after a vote change.
   */
  private static void updateVotersTitleCount(VotersTitle_HtmlTemplateComponent component) {
    if (null != component) {
      component.updateCount();
    }
  }
}
