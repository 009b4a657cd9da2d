/*
 * Renders a collapsible panel listing issues similar to a sample issue entity, and drives the
 * search behind it. Before each render the panel reads the current user's display profile into
 * hide. When the panel is visible, it lazily builds a SimilarIssuesCalculator and searches on the
 * initialSample parameter if that has a summary or description. Rendering writes a toggler and a
 * progress span. A visible panel also gets a hidden ticker and a SimilarIssuesList child under ref
 * name ip. Results come back through a handler that fills that child and sends script to stop the
 * ticker and hide the progress span, and clicking the toggler flips the stored profile flag and
 * refreshes the panel.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SimilarIssuePanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when the current user's display profile turns similar issues off. It is recomputed in the
   * before-render handler, and when true the ticker, the list child and every search are skipped.
   */
  private boolean hide;
  /**
   * Created on the first init call for a visible panel and then kept, so later searches, including
   * those from requestSearch, reuse the same calculator.
   */
  private SimilarIssuesCalculator calculator;

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, /*parent*/null, templateName, templateParameters);
  }

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use SimilarIssuePanel; the others pass controller,
   * parent, name and parameters straight to TemplateComponent.
   */
  public SimilarIssuePanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SimilarIssuePanel", templateParameters);
  }

  public SimilarIssuePanel_HtmlTemplateComponent() {
    super(null, null, "SimilarIssuePanel");
  }

  @Override

  protected void initEventHandlers() {
    // hide must be set before init runs, because init returns early for a hidden panel and
    // renderTemplate reads hide for the caret and the list.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        hide = !((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowSimilarIssues();
        init();
      }
    };

    // The body is empty; the ticker that the rendered or evaluated script starts fires this event
    // until the finish handler's script stops it.
    addEventHandler(new TemplateEventHandler(getWidget("similarTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }));

    // Flips the stored show-similar-issues flag for the current user. It then queues a refresh of
    // this panel, whose element id renderTemplate registered through setRefreshElementId.
    addEventHandler(new TemplateEventHandler(getWidget("toggler").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DisplayUserProfile displayUserProfile = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
        displayUserProfile.setShowSimilarIssues(!displayUserProfile.isShowSimilarIssues());
        Widget.addCommandResponseSafe(SimilarIssuePanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SimilarIssuePanel_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // Increments the similarIssuePaneShown statistic for the user only when the panel is set to
    // show, so collapsed panels are not counted.
    if (((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowSimilarIssues()) {
      ((StatisticsService) ServiceLocator.getBean("statService")).incForUser((StatisticsFeatureDescription) ServiceLocator.getBean("similarIssuePaneShown"));
    }
  }

  protected void renderTemplate(Map<String, Object> _rootMap, TBuilderContext builderContext) {
    // The outer element's id is built from the stub input name and registered as the refresh
    // target, so toggler refreshes address this whole div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stub")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, none of the markup below is written.
    if (tryRenderHidden(_rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("stub"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stub")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggler")})));
    builderContext.append("\"");
    builderContext.append(" class=\"edit-issue-form__i__label yt-link edit-issue-form__i__toggler similar-issues__toggler\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // The caret points right when the panel is collapsed and down when it is expanded.
    if (((SimilarIssuePanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hide) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-right\"></span>");
      builderContext.appendNewLine();

    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      builderContext.appendNewLine();

    }

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimilarIssuePanel.Similar_issues", builderContext, new Object[0]);
    // Progress span for the search. The script emitted below or by requestSearch shows it, and the
    // finish handler's script hides it again.
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("waitForSimilar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("waitForSimilar")})));
    builderContext.append("\"");
    builderContext.append(" class=\"similar-issues__msg_progress\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<span class=\"loading\"></span>");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimilarIssuesList.Looking_for_similar_issues", builderContext, new Object[0]);

    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    // A collapsed panel renders only the toggler, leaving out the ticker, the script and the ip
    // list child.
    if (!((SimilarIssuePanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hide) {
      builderContext.appendIndent();

      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("similarTicker"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("similarTicker")})));
      builderContext.append("\"");
      // The ticker span is not shown to the user. It serves as the client widget that the script
      // starts with start(1000) and that the finish handler's script stops.
      builderContext.append(" class=\"hidden\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();

      // Script is queued only when initialSample has a summary or description, the same test init
      // applies before starting a search. The spinner and ticker therefore run only when a search
      // was actually started.
      if (((SimilarIssuePanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRequestSearchOnInit()) {
        builderContext.appendIndent();

        builderContext.appendNewLine();

        // The JavaScript goes into the __JAVASCRIPT_CONTENT__ block instead of the inline markup.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

        builderContext.appendIndent();

        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "waitForSimilar"))));
        builderContext.append("\", [])).show();");
        builderContext.appendNewLine();

        builderContext.appendIndent();

        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "similarTicker"))));
        builderContext.append("\", []).start(1000);");
        builderContext.appendNewLine();

        builderContext.endContentBlock();
      }

      {
        // Reuses the previous ip child when one exists, only replacing its parameters with an
        // empty map, so the finish handler keeps finding the same list object. Otherwise a new
        // SimilarIssuesList is created. Without a current component the child is built detached,
        // with no parent.
        String templateName = null;
        TemplateComponent childTemplateComponent_8;
        Map<String, Object> childTemplateParameters_8 = TemplateComponent.newParamsMap();
        TemplateComponent currentTemplateComponent_8 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_8 != null) {
          templateName = "ip";
          {
            childTemplateComponent_8 = builderContext.getOldChildTemplateComponent(templateName);
            if (childTemplateComponent_8 == null) {
              TemplateComponent componentParent = currentTemplateComponent_8;
              childTemplateComponent_8 = new SimilarIssuesList_HtmlTemplateComponent(componentParent, templateName, childTemplateParameters_8);
            } else {
              childTemplateComponent_8.setTemplateParameters(childTemplateParameters_8);
            }
          }
        } else {
          childTemplateComponent_8 = new SimilarIssuesList_HtmlTemplateComponent(null, null, null, childTemplateParameters_8);
        }
        // getOnSearchFinishHandler looks the list up by this ref name ip.
        childTemplateComponent_8.setRefName("ip");
        TemplateComponent templateComponent_8 = builderContext.getCurrentTemplateComponent();
        if (templateComponent_8 != null) {
          templateComponent_8.addChildTemplateComponent(childTemplateComponent_8.getTemplateName(), childTemplateComponent_8);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_8, builderContext);
      }
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  @Override

  protected void doBuildComponentTree(Map<String, Object> _rootMap, TBuilderContext builderContext) {
    // Mirrors the child handling in renderTemplate so the component tree holds an ip child exactly
    // when the panel is not hidden.
    if (!((SimilarIssuePanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hide) {
      {
        TemplateComponent childTemplateComponent_9;
        String templateName = "ip";
        Map<String, Object> childTemplateParameters_9 = TemplateComponent.newParamsMap();
        TemplateComponent currentTemplateComponent_9 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_9 != null) {
          childTemplateComponent_9 = builderContext.getOldChildTemplateComponent(templateName);
          if (childTemplateComponent_9 != null) {
            childTemplateComponent_9.setTemplateParameters(childTemplateParameters_9);
          } else {
            childTemplateComponent_9 = new SimilarIssuesList_HtmlTemplateComponent(currentTemplateComponent_9, templateName, childTemplateParameters_9);
          }
          currentTemplateComponent_9.addChildTemplateComponent(childTemplateComponent_9.getTemplateName(), childTemplateComponent_9);
        } else {
          childTemplateComponent_9 = new SimilarIssuesList_HtmlTemplateComponent(childTemplateParameters_9);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent_9, builderContext);
      }
    }
  }

  /**
   * Returns at once for a hidden panel. Otherwise it creates the calculator if needed and searches
   * on initialSample, passing 7 and the finish handler. Example: a sample with summary "Crash"
   * starts a search, while one with no summary and an empty description does not.
   */
  public void init() {
    if (hide) {
      return;
    }
    if (calculator == null) {
      calculator = new SimilarIssuesCalculator(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
    if (isRequestSearchOnInit()) {
      calculator.findSimilar((Entity) getTemplateParameters().get("initialSample"), 7, getOnSearchFinishHandler());
    }
  }

  /**
   * True when initialSample has a non-empty summary or a non-empty description blob. For example,
   * summary null with description "x" gives true, and both null or empty gives false.
   */
  public boolean isRequestSearchOnInit() {
    return isNotEmpty((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("initialSample"), "summary", String.class, null)) ||
        isNotEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString((Entity) getTemplateParameters().get("initialSample"), "description"));
  }

  /**
   * Starts a search for sample on a visible panel and queues script that shows the progress span
   * and starts the ticker with start(1000). It relies on init having created calculator earlier
   * for this panel.
   */
  public void requestSearch(Entity sample) {
    if (hide) {
      return;
    }
    calculator.findSimilar(sample, 7, getOnSearchFinishHandler());
    // An IllegalStateException thrown while queueing the script response is caught and ignored, so
    // the search started above still stands.
    try {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();

          builderContext.appendIndent();

          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "waitForSimilar"))));
          builderContext.append("\", [])).show();");
          builderContext.appendNewLine();

          builderContext.appendIndent();

          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "similarTicker"))));
          builderContext.append("\", []).start(1000);");
          builderContext.appendNewLine();

          builderContext.appendNewLine();

        }
      }, false, this)));
    } catch (IllegalStateException e) {
    }
  }

  /**
   * Builds the callback passed to findSimilar. It acts only when an ip child is registered,
   * handing it the result list; if none is registered, the result is dropped.
   */
  private _FunctionTypes._void_P1_E0<? super List<Entity>> getOnSearchFinishHandler() {
    return new _FunctionTypes._void_P1_E0<List<Entity>>() {
      public void invoke(final List<Entity> result) {
        if (((SimilarIssuesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SimilarIssuePanel_HtmlTemplateComponent.this).get("ip")) != null) {
          ((SimilarIssuesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SimilarIssuePanel_HtmlTemplateComponent.this).get("ip")).setIssues(result);
          // The script stops the ticker only if its widget is still found, then hides the progress
          // span.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();

              builderContext.appendIndent();

              builderContext.append("if (cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "similarTicker"))));
              builderContext.append("\", [])) {");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              builderContext.appendIndent();

              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "similarTicker"))));
              builderContext.append("\", []).stop();");
              builderContext.appendNewLine();

              builderContext.decreaseIndent();
              builderContext.appendIndent();

              builderContext.append("}");
              builderContext.appendNewLine();

              builderContext.appendNewLine();

              builderContext.appendIndent();

              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "waitForSimilar"))));
              builderContext.append("\", [])).hide();");
              builderContext.appendNewLine();

              builderContext.appendNewLine();

            }
          }, false, SimilarIssuePanel_HtmlTemplateComponent.this)));
        }
      }
    };
  }

  /**
   * False for null or an empty string; for example "" gives false and "a" gives true.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same test as isNotEmpty, applied to the description text read from its blob.
   */
  public static boolean isNotEmptyDescription(String str) {
    return str != null && str.length() > 0;
  }
}
