/*
 * Renders a paging toolbar as HTML and turns clicks on its links into row-offset requests. The
 * renderer writes first, previous, numbered page, next and last links, plus ellipsis blocks, a
 * localized total count and a client-side script that wires the four navigation links. Everything
 * it shows is read from the PagerInfo template parameter "pagerInfo". Each click handler computes
 * an enabled flag and a first-row offset from that same object and passes both to getPage, which
 * forwards the offset to the "pagerClick" callback parameter. The field first is reset before each
 * render and cleared after the first page button.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinksPager_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True until the first numbered page button has been written in the current render;
   * beforeRenderHandler sets it and the button loop clears it, so only that first button can get
   * the left-border class.
   */
  private boolean first;


  /**
   * Constructors differ only in whether a controller, a parent component and explicit parameters
   * are passed; the missing ones go to the superclass as null.
   */
  public IssueLinksPager_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinksPager_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors use the fixed template name "IssueLinksPager" with no controller and no
   * parent; the no-argument one is what the factory's create() calls.
   */
  public IssueLinksPager_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueLinksPager", templateParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent() {
    super(null, null, "IssueLinksPager");
  }

  protected void initEventHandlers() {

    // Must run before renderTemplate on each render; without it a second render would start with
    // first already false and no button would get the left border.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        first = true;
      }
    };
    // The first-page link always asks for row 0 and is enabled under the same hasPrevPage test as
    // the previous link, so on the first page it does nothing.
    addEventHandler(
      new TemplateEventHandler(getWidget("firstPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          getPage(((PagerInfo) getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0);
        }
      }
      ));

    addEventHandler(
      new TemplateEventHandler(getWidget("prevPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          getPage(((PagerInfo) getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo) getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow());
        }
      }
      ));

    addEventHandler(
      new TemplateEventHandler(getWidget("pageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          // A numbered button is enabled unless it is the current page; the button index arrives
          // as request parameter 0, which matches the p0 attribute written on each button during
          // rendering, and is mapped to its first row by getPageButtonFirstRow.
          getPage(!((PagerInfo) getTemplateParameters().get("pagerInfo")).isCurrentPageButton((Integer) HtmlComponentUtil.getParameter(0, Integer.class)), ((PagerInfo) getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow((Integer) HtmlComponentUtil.getParameter(0, Integer.class)));
        }
      }
      ));

    addEventHandler(
      new TemplateEventHandler(getWidget("nextPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          getPage(((PagerInfo) getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) getTemplateParameters().get("pagerInfo")).getNextPageFirstRow());
        }
      }
      ));

    addEventHandler(
      new TemplateEventHandler(getWidget("lastPageLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {

        public void invoke() {
          // The last-page link shares the hasNextPage test with the next link, so both stop
          // working together on the last page.
          getPage(((PagerInfo) getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) getTemplateParameters().get("pagerInfo")).getLastPageFirstRow());
        }
      }
      ));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the labeled input name "commentsPager", and the same id is
    // registered as the refresh target so a later refresh replaces this whole toolbar div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager")});
    setRefreshElementId(id);
    // If the superclass decides the component should be rendered hidden, it handles the output
    // itself and none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of the named widget; every clickable link below gets
    // one for its own widget name.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsPager"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId's result is HTML-escaped before it goes into the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-toolbar jt-player");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-toolbar-item-d");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-player-item ");
    // Class example: with no previous page the link gets "jt-player-item jt-player-disabled
    // jt-player-nav-btn sb-border-left3"; with one, the disabled word is dropped and a double
    // space remains, which browsers ignore.
    if (!((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-nav-btn sb-border-left3");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The href does nothing when followed, so a click only reaches the server through the
    // registered click event.
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    builderContext.append("jt-player-ico jt-player-ico_prev");
    builderContext.append("\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    builderContext.append("jt-player-ico jt-player-ico_prev");
    builderContext.append("\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-toolbar-item-d");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-player-item ");
    // Uses the same hasPrevPage test as the previous link's click handler, so a link that looks
    // disabled also ignores clicks.
    if (!((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-nav-btn");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    builderContext.append("jt-player-ico jt-player-ico_prev");
    builderContext.append("\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // When PagerInfo hides some buttons before the visible range, a text block with the localized
    // "IssueLinksPager.dots_1" message is inserted between the previous link and the numbered
    // buttons.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("jt-toolbar-item-d jt-player-text");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinksPager.dots_1", builderContext, new Object[0]);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // One item is written for each index returned by getPageButtonsIndexes, in that order; an
    // empty collection yields no numbered buttons, while the navigation links and total are still
    // written.
    for (Integer index : ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsIndexes()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("jt-toolbar-item-d");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The index is converted to text by the typeConvertManager bean and stored as p0, which the
      // pageLink click handler reads back as an Integer.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(index)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Adding the index to the id arguments gives each numbered button its own id even though all
      // share the widget name "pageLink".
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), index})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("jt-player-item ");
      if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index)) {
        builderContext.append("jt-player-current");
      }
      builderContext.append(" ");
      // first is read through a cast of the current template component; it is set to false after
      // each button, so only the first loop pass can see true. Example: on the first page with
      // index 0 current, the class is "jt-player-item jt-player-current sb-border-left3"; later
      // non-current buttons get "jt-player-item  " with trailing spaces.
      if (!((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage() && ((IssueLinksPager_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).first) {
        builderContext.append("sb-border-left3");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
      builderContext.append("\"");
      builderContext.append(">");
      // The visible label is whatever getPageButtonPage returns for the index, HTML-escaped; it
      // need not be the index itself.
      builderContext.append(HtmlStringUtil.html(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(index.intValue())));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      ((IssueLinksPager_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).first = false;
    }
    // Mirrors the leading ellipsis, using key "IssueLinksPager.dots_2" when buttons after the
    // visible range are hidden.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("jt-toolbar-item-d jt-player-text");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinksPager.dots_2", builderContext, new Object[0]);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-toolbar-item-d");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-player-item ");
    // Next and last links are disabled on hasNextPage, the same test their click handlers use.
    if (!((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) {
      builderContext.append("jt-player-disabled");
    }
    builderContext.append(" jt-player-nav-btn");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    builderContext.append("jt-player-ico jt-player-ico_next");
    builderContext.append("\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-toolbar-item-d");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-player-item ");
    if (!((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) {
      builderContext.append("jt-player-disabled");
    }
    // The last link gets the right-border class, matching the left border on the first link, and
    // shows two next icons just as the first link shows two previous icons.
    builderContext.append(" jt-player-nav-btn sb-border-right3");
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    builderContext.append("jt-player-ico jt-player-ico_next");
    builderContext.append("\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    builderContext.append("jt-player-ico jt-player-ico_next");
    builderContext.append("\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Writes an indented blank line before the script block.
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the "__JAVASCRIPT_CONTENT__" content block, not inline, and builds a
    // charisma.smartui.Pager from the widget ids of the four navigation links, each escaped as a
    // JavaScript string literal.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "firstPageLink"))));
    builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "prevPageLink"))));
    builderContext.append("\", []), nextPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "nextPageLink"))));
    builderContext.append("\", []), lastPageHref: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "lastPageLink"))));
    builderContext.append("\", [])}, true);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // This decrease and the following closing div end the last-link item, so the script block is
    // emitted while that item is still open; moving these lines would change the nesting of the
    // markup.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // The total block is not a link, so no click handler reads it.
    builderContext.append("jt-toolbar-item-d borderNoneHover cursorText");
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinksPager.Total_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Runs when the localizer fills argument 0 of "IssueLinksPager.Total_{0}", writing the
        // HTML-escaped total size at that place in the message.
        builderContext.append(HtmlStringUtil.html(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize()));
        builderContext.append("");
      }
    }});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The two remaining decrease/close pairs end the inner wrapper div and then the outer toolbar
    // div opened at the top.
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
   * page is the row offset computed by the click handler; when enabled is false the call is
   * dropped, so a disabled link or the current page button never reaches the "pagerClick"
   * callback.
   */
  public void getPage(boolean enabled, int page) {
    if (enabled) {
      ((_FunctionTypes._void_P1_E0<Integer>) getTemplateParameters().get("pagerClick")).invoke(page);
    }
  }
}
