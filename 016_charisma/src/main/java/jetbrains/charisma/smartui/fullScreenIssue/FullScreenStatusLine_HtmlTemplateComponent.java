/*
 * Renders the status line of a full-screen issue view: a div that, when a query or folder is
 * given, holds previous/next buttons and an "issue X of Y" text. onEnter starts a
 * PageDataCalculator and hands it a callback that stores the result, pushes script updating the
 * go-back button's href and queues a refresh of this component. Each render first copies the
 * shared AtomicReference into pageData. While the value is CALCULATING, the render emits a hidden
 * ticker whose tick event calls the calculator. The navigation and back-to-list events force an
 * immediate result if none has arrived, then redirect, and onDestroy stops the calculator.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FullScreenStatusLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Created only in onEnter, and only when a query or folder is present; otherwise it stays null,
   * which is why the tick handler and onDestroy check it first.
   */
  private PageDataCalculator pageDataCalculator;
  /**
   * Shared holder written by the calculator callback and by the two forcing paths, and read before
   * every render; it stays null when no pager is shown, and beforeRender then uses NO_PAGER.
   */
  private AtomicReference<PageData> _pageData;
  /**
   * Working copy used by rendering and event handling; it is compared by identity against the
   * NO_PAGER and CALCULATING constants, so it must hold those exact instances, not equal copies.
   */
  private PageData pageData;
  /**
   * Back URL computed in onEnter before the calculator starts, while pageData is still NO_PAGER;
   * addPageToBackToIssueListUrl builds its result from this string rather than recomputing it.
   */
  private String initialBackToIssuesListUrl;

  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FullScreenStatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Uses the fixed template name FullScreenStatusLine with neither an action controller nor a
    // parent component.
    super(null, null, "FullScreenStatusLine", templateParameters);
  }

  public FullScreenStatusLine_HtmlTemplateComponent() {
    super(null, null, "FullScreenStatusLine");
  }

  @Override
  protected void initEventHandlers() {
    // Refreshes pageData from the shared reference before each render, so a value stored by the
    // callback or by a forcing event is what gets drawn.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          AtomicReference<PageData> ref = _pageData;
          if (ref != null) {
            pageData = ref.get();
          } else {
            pageData = PageData.NO_PAGER;
          }
        }
      }
    };
    // Handles ticks from the hidden ticker span that is rendered only while pageData is
    // CALCULATING; the handler itself is registered unconditionally, hence the null check.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("waitPageDataTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (FullScreenStatusLine_HtmlTemplateComponent.this.pageDataCalculator != null) {
          FullScreenStatusLine_HtmlTemplateComponent.this.pageDataCalculator.tick();
        }
      }
    }));

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_gotoPage")) {
      public void handle() {
        // The event parameter is unboxed into a boolean, so a request without __param__nextPage
        // fails with a NullPointerException.
        FullScreenStatusLine_HtmlTemplateComponent.this.gotoPage((Boolean) ControllerOperations.getEventParameter("__param__nextPage", Boolean.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_backToIssueListServer")) {
      public void handle() {
        FullScreenStatusLine_HtmlTemplateComponent.this.backToIssueListServer();
      }
    });
  }

  @Override
  protected void onEnter() {
    // Render casts this parameter to Boolean and unboxes it in several places, so a missing value
    // must become false here or rendering would fail on null.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Trims the query and turns null into an empty string, so "  bug " becomes "bug" and a missing
    // query becomes "" before the pager check below.
    getTemplateParameters().put("query", org.apache.commons.lang.StringUtils.defaultString(trimIfNotNull((String) getTemplateParameters().get("query"))));
    {
      // Starts from the no-pager state so that, when neither a query nor a folder is given,
      // nothing else is set up and render emits only the empty div.
      pageData = PageData.NO_PAGER;
      if (isNotEmptyString((String) getTemplateParameters().get("query")) || !(EntityOperations.equals((Entity) getTemplateParameters().get("folder"), null))) {
        // Starting as CALCULATING makes the first render show "?" for the size, enable both
        // buttons and emit the ticker.
        _pageData = new AtomicReference<PageData>(PageData.CALCULATING);
        pageDataCalculator = new PageDataCalculator();
        // Must run before start, because the callback derives the page-specific back URL from this
        // stored value.
        initialBackToIssuesListUrl = getBackToIssueListUrl();
        pageDataCalculator.start(new _FunctionTypes._void_P1_E0<PageData>() {
          public void invoke(PageData pageData) {
            // Both copies are written: the reference for the next beforeRender, the field for
            // addPageToBackToIssueListUrl just below, which reads pageData.getIndexOfIssue.
            _pageData.set(pageData);
            FullScreenStatusLine_HtmlTemplateComponent.this.pageData = pageData;
            final String url = addPageToBackToIssueListUrl();
            // Queues script that, if fsi.config.goBackButton exists, sets its href to the
            // page-specific back URL; JsStringUtil.stringLiteral escapes the URL for the quoted
            // JavaScript string.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("var button = (fsi.config || {}).goBackButton;");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("if (button) {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("button.attr(\"href\", \"");
                    builderContext.append(JsStringUtil.stringLiteral(url));
                    builderContext.append("\");");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("}");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
                builderContext.appendNewLine();
              }
            }, false, FullScreenStatusLine_HtmlTemplateComponent.this)));
            // Queues a refresh so the status line is redrawn with the computed index, size and
            // sibling buttons in place of the calculating state.
            Widget.addCommandResponseSafe(FullScreenStatusLine_HtmlTemplateComponent.this, HtmlTemplate.refresh(FullScreenStatusLine_HtmlTemplateComponent.this));
          }
        }, ((Entity) getTemplateParameters().get("issue")), ((String) getTemplateParameters().get("query")), ((Entity) getTemplateParameters().get("folder")), ((Integer) getTemplateParameters().get("expectedIndex")));
      }
    }

  }

  @Override
  protected void onDestroy() {
    // The finally block makes sure the base cleanup runs even if stopping the calculator throws.
    try {
      if (pageDataCalculator != null) {
        pageDataCalculator.stop();
      }
    } finally {
      super.onDestroy();
    }

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Registering this id as the refresh element lets HtmlTemplate.refresh target the outer div;
    // when tryRenderHidden handles the render, nothing else is written.
    String id = ParameterUtil.getParameterString("fullScreenStatusLine");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("fullScreenStatusLine")));
    builderContext.append("\" class=\"statusLine ");
    // Adds the left-properties class only for a signed-in user whose display profile asks for it;
    // the guest check comes first, so no profile is looked up for guests.
    if (!(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()) && ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft()) {
      builderContext.append("statusLine_props-on-the-left");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With NO_PAGER the output is just the empty wrapper div.
    if (pageData != PageData.NO_PAGER) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"issuesFound\">");
      // An active button carries cn and id attributes so it becomes the gotoPrevIssueLink widget;
      // while calculating it is active even without data, and a click forces the result in
      // gotoPage.
      if (((FullScreenStatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showPrevUrl()) {
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotoPrevIssueLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotoPrevIssueLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The title is localized with the PrevIssue key stroke's description and presentation as
        // arguments.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine.{prev}_{prev}", new Object[]{builderContext, ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevIssue").getDescription(), ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevIssue").getPresentation()})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn ");

        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
          builderContext.append("yt-btn_as-link");
        }

        builderContext.append(" btn_arrow\"");
        builderContext.append("><span class=\"arrow-l-ico\"></span></button>");
      } else {
        builderContext.append("<button class=\"ring-btn ");

        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
          builderContext.append("yt-btn_as-link");
        }

        builderContext.append(" btn_arrow ring-btn_disabled\"><span class=\"arrow-l-ico\"></span></button>");
      }
      builderContext.append("<div class=\"issues-nav-info\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FullScreenStatusLine.Showing_issue_{0}_of_{1}_found", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          builderContext.append(HtmlStringUtil.html(((FullScreenStatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIndexOfIssueString()));
          builderContext.append("</span>");
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          builderContext.append(HtmlStringUtil.html(((FullScreenStatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSizeString()));
          builderContext.append("</span>");
        }
      } });
      builderContext.append("</div>");
      if (((FullScreenStatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showNextUrl()) {
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotoNextIssueLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotoNextIssueLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine.{next}_{next}", new Object[]{builderContext, ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextIssue").getDescription(), ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextIssue").getPresentation()})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn ");

        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
          builderContext.append("yt-btn_as-link");
        }

        builderContext.append(" btn_arrow\"");
        builderContext.append("><span class=\"arrow-r-ico\"></span></button>");
      } else {
        builderContext.append("<button class=\"ring-btn ");

        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
          builderContext.append("yt-btn_as-link");
        }

        builderContext.append(" btn_arrow ring-btn_disabled\"><span class=\"arrow-r-ico\"></span></button>");
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Script placed in the JavaScript content block builds a charisma.smartui.Pager from the
      // widget ids of the next and previous links.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

      {
        builderContext.appendIndent();
        builderContext.append("var pager = new charisma.smartui.Pager({nextPageHref: cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "gotoNextIssueLink"))));
        builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "gotoPrevIssueLink"))));
        builderContext.append("\", [])});");
        builderContext.appendNewLine();
      }

      builderContext.endContentBlock();
      // The ticker is rendered only while the result is pending; its interval parameter is 5000
      // converted to text, and the script that follows calls ontick(0) on it.
      if (pageData == PageData.CALCULATING) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("waitPageDataTicker"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("waitPageDataTicker"))));
        builderContext.append("\"");
        builderContext.append(" interval=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(5000))));
        builderContext.append("\"");
        builderContext.append(" class=\"hidden\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendNewLine();
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

        {
          builderContext.appendIndent();
          builderContext.append("//Tick to check if results are already calculated");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "waitPageDataTicker"))));
          builderContext.append("\", []).ontick(0);");
          builderContext.appendNewLine();
        }
        builderContext.endContentBlock();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  private void gotoPage(boolean nextPage) {
    // If the background result has not arrived, it is fetched synchronously and stored in both
    // copies, so the next beforeRender does not revert to CALCULATING.
    if (pageData == PageData.CALCULATING) {
      PageData data = pageDataCalculator.getPageDataImmediately();
      _pageData.set(data);
      pageData = data;
    }
    PageData.Sibling sibling = nextPage ? pageData.getNext() : pageData.getPrev();
    if (sibling != null) {
      // Before redirecting, QueryFetcher.put receives fromIssueId, the sibling's issue id, the
      // query, the folder and the sibling's index.
      QueryFetcher.put(((String) getTemplateParameters().get("fromIssueId")), sibling.getIssueId(), ((String) getTemplateParameters().get("query")), ((Entity) getTemplateParameters().get("folder")), sibling.getIndex());
      // Queues script that redirects the browser to the sibling's URL, escaped as a JavaScript
      // string literal.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            builderContext.append("Webr.Event.redirect(\"");
            builderContext.append(JsStringUtil.stringLiteral(sibling.getUrl()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this)));

    } else {
      // show message 
      if (nextPage) {
        // With no sibling in the requested direction, an info message is shown, with 3000 passed
        // as its duration argument.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine_TemplateController.No_next_issue_found"), 3000));
      } else {

        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine_TemplateController.No_previous_issue_found"), 3000));
      }

    }
  }

  private boolean showPrevUrl() {
    // True while calculating; otherwise only when a previous sibling exists and its URL is
    // non-empty, so a null sibling or an empty URL renders the disabled button.
    return pageData == PageData.CALCULATING || isNotEmptyPrevUrl(checkedPrevUrl(pageData.getPrev()));
  }

  private boolean showNextUrl() {
    return pageData == PageData.CALCULATING || isNotEmptyNextUrl(checkedNextUrl(pageData.getNext()));
  }

  private String getIndexOfIssueString() {
    // Converts the zero-based index to 1-based text, so index 0 shows "1"; a null index shows "?",
    // which also covers any state without a known index.
    return pageData.getIndexOfIssue() == null ? "?" : String.valueOf(pageData.getIndexOfIssue() + 1);
  }

  private String getSizeString() {
    // Unlike the index, the size shows "?" only for the CALCULATING state and otherwise prints
    // whatever getSize returns.
    return pageData == PageData.CALCULATING ? "?" : String.valueOf(pageData.getSize());
  }

  public void backToIssueListServer() {
    // Forces the result exactly as gotoPage does, so the back URL is built from real page data
    // rather than the CALCULATING placeholder.
    if (pageData == PageData.CALCULATING) {
      PageData data = pageDataCalculator.getPageDataImmediately();
      _pageData.set(data);
      pageData = data;
    }
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, getBackToIssueListUrl()));
  }

  public String getBackToIssueListUrl() {
    // For a removed issue an empty string is passed in place of its id, since no id is read from a
    // removed entity; resultsPerPage is passed through as given.
    return pageData.getBackUrl(((Entity) getTemplateParameters().get("folder")), ((String) getTemplateParameters().get("query")), EntityOperations.isRemoved((Entity) getTemplateParameters().get("issue")) ? "" : ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getId(((Entity) getTemplateParameters().get("issue"))), ((Integer) getTemplateParameters().get("resultsPerPage")));
  }

  private String addPageToBackToIssueListUrl() {
    String url = initialBackToIssuesListUrl;
    int pageNumber = 0;
    if (pageData.getIndexOfIssue() != null) {
      // Integer division rounds down to a multiple of resultsPerPage: index 24 with 10 per page
      // gives 24 / 10 * 10 = 20. resultsPerPage must be non-null and non-zero when an index is
      // known.
      pageNumber = pageData.getIndexOfIssue() / ((Integer) getTemplateParameters().get("resultsPerPage")) * ((Integer) getTemplateParameters().get("resultsPerPage"));
    }

    // For a removed issue the page goes at the end, so "list?q=x" with page 20 becomes
    // "list?q=x&p=20"; otherwise it is inserted before every "#", so "list?q=x#i" becomes
    // "list?q=x&p=20#i", and a URL without "#" is returned unchanged.
    if (EntityOperations.isRemoved((Entity) getTemplateParameters().get("issue"))) {
      url = url + "&p=" + pageNumber;
    } else {
      url = url.replace("#", "&p=" + pageNumber + "#");
    }
    return url;
  }

  /**
   * Null-safe accessor: a missing sibling yields null, which isNotEmptyPrevUrl treats as empty.
   */
  private static String checkedPrevUrl(PageData.Sibling sibling) {
    if (null != sibling) {
      return sibling.getUrl();
    }
    return null;
  }

  private static String checkedNextUrl(PageData.Sibling sibling) {
    if (null != sibling) {
      return sibling.getUrl();
    }
    return null;
  }

  /**
   * Passes null through unchanged, so callers that need a non-null string must default it, as
   * onEnter does with StringUtils.defaultString.
   */
  public static String trimIfNotNull(String str) {
    if (str == null) {
      return null;
    }
    return str.trim();
  }

  /**
   * Null and "" both count as empty; whitespace-only strings count as non-empty, which is why the
   * query is trimmed first.
   */
  public static boolean isNotEmptyString(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same test as isNotEmptyString, used for sibling URLs; isNotEmptyNextUrl below is identical.
   */
  public static boolean isNotEmptyPrevUrl(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyNextUrl(String str) {
    return str != null && str.length() > 0;
  }

}
