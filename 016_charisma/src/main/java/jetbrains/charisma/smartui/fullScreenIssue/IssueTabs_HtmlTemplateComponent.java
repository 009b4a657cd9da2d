/*
 * Renders the tab panel of the full-screen issue view and answers tab switches from the browser.
 * onEnter fills in default flags and picks the tabs from the issueTabs bean: one History tab, kept
 * apart, and the plugin tabs that accept the current issue. renderTemplate writes a row of tab
 * headers in a fixed order (comments, History if present, linked issues, similar issues, then
 * plugin tabs). For each tab it builds one child component and writes that tab's body into a
 * content block, which is then placed in the content div. doBuildComponentTree builds the same
 * children under the same ref names without writing markup, and showTab maps a clicked tab index
 * back to one of those children. All of these read the fields that onEnter sets, so onEnter has to
 * run before them.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.plugins.IssueTabs;
import jetbrains.charisma.smartui.comments.CommentsTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads its template parameters under keys such as issue, replyTo, filterData,
 * permittedLinkedIssues and attachmentActions, and forwards them to the child tabs, partly under
 * other keys.
 */
public class IssueTabs_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Plugin tabs whose showTab accepts the current issue, kept in the order the issueTabs bean
   * gives them, without any tab whose id equals History. This order fixes both the header order
   * and the index arithmetic in showTab.
   */
  private List<IssueTab> visiblePluginTabs;
  /**
   * First registered tab whose id is History, or null when there is none. It is found without
   * asking its showTab, so a registered History tab is offered for every issue. Whether it is null
   * shifts the index mapping in showTab.
   */
  private IssueTab historyTab;
  private boolean votersTabIsVisible;
  private boolean watchersTabIsVisible;

  /**
   * The constructors differ only in which of round controller, parent component, template name and
   * parameters they pass on; the ones without a template name use IssueTabs.
   */
  public IssueTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> aTemplateParameters) {
    super(null, parentTemplateComponent, templateName, aTemplateParameters);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateActionController round, String templateName, Map<String, Object> aTemplateParameters) {
    super(round, null, templateName, aTemplateParameters);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateActionController round, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> aTemplateParameters) {
    super(round, parentTemplateComponent, templateName, aTemplateParameters);
  }

  public IssueTabs_HtmlTemplateComponent(Map<String, Object> aTemplateParameters) {
    super(null, null, "IssueTabs", aTemplateParameters);
  }

  public IssueTabs_HtmlTemplateComponent() {
    super(null, null, "IssueTabs");
  }

  /**
   * Wires the tabactivate event of the issueTabs widget to showTab. The index event parameter is
   * read as an Integer and unboxed, so an event without it would throw a NullPointerException.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueTabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueTabs_HtmlTemplateComponent.this.showTab((Integer) ControllerOperations.getEventParameter("index", Integer.class));
      }
    }));
  }

  /**
   * Fills visiblePluginTabs and historyTab, which renderTemplate, doBuildComponentTree and showTab
   * all read. A null visiblePluginTabs would make the plugin loops in those methods throw.
   */
  protected void onEnter() {
    // Defaults printView to false, so the comments child always receives a Boolean rather than
    // null.
    if (this.getTemplateParameters().get("printView") == null) {
      this.getTemplateParameters().put("printView", false);
    }

    // allowRegularUiUpdate is cast to Boolean and unboxed in renderTemplate. Without this default,
    // a missing parameter would throw a NullPointerException there.
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Filters per issue: a tab is kept only if its showTab accepts the issue parameter and its id
    // is not History. A tab with a null id passes the id check, because the helper treats null as
    // unequal to History.
    visiblePluginTabs = ListSequence.fromList(((IssueTabs) ServiceLocator.getBean("issueTabs")).getTabs()).where(new IWhereFilter<IssueTab>() {
      public boolean accept(IssueTab t) {
        return t.showTab((Entity) IssueTabs_HtmlTemplateComponent.this.getTemplateParameters().get("issue")) && neq_yitm54_a0a0a0a0a0a0a2a1(t.getId(), "History");
      }
    }).toListSequence();
    // Searches all tabs, not just the visible ones, so the result ignores showTab. With two
    // History tabs only the first is used; the result is null when none exists.
    historyTab = ListSequence.fromList(((IssueTabs) ServiceLocator.getBean("issueTabs")).getTabs()).findFirst(new IWhereFilter<IssueTab>() {
      public boolean accept(IssueTab t) {
        return eq_yitm54_a0a0a0a0a0a3a1(t.getId(), "History");
      }
    });
  }


  /**
   * Writes the whole panel. Header cells go into a single table row, each followed by a separator
   * cell. Each tab body is written into a content block, and its child component is built inside
   * that block. The content div at the end marks where those blocks belong.
   */
  protected void renderTemplate(Map<String, Object> __vars, final TBuilderContext __bc) {
    // The element id is derived once from the issueTabs input name. It is used both as the refresh
    // element id and for the hidden-render check.
    String id_ytmisi_g1 = ParameterUtil.getParameterString("id", __bc.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs"));
    setRefreshElementId(id_ytmisi_g1);
    // When tryRenderHidden returns true, none of this template's markup is written and no child is
    // built in this pass.
    if (tryRenderHidden(__vars, __bc, id_ytmisi_g1)) {
      return;
    }
    __bc.appendIndent();
    __bc.append("<div");
    __bc.append(" cn=\"");
    __bc.append(__bc.getCurrentTemplateComponent().getRefPath("issueTabs"));
    __bc.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__bc);
    __bc.append(" id=\"");
    __bc.append(HtmlStringUtil.html(__bc.checkId("id", __bc.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs"))));
    __bc.append("\"");
    // Exactly one of fsi-tabs and fsi__tabs is added, chosen by allowRegularUiUpdate. For example,
    // true yields jt-panel, then fsi__tabs, then tabs-nondefault-locale when the locale is not the
    // default, separated by spaces.
    __bc.append(" class=\"jt-panel ");
    if (!((Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      __bc.append("fsi-tabs");
    }
    __bc.append(" ");
    if (((Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      __bc.append("fsi__tabs");
    }
    __bc.append(" ");
    if (((IssueTabs_HtmlTemplateComponent) __bc.getCurrentTemplateComponent()).nonDefaultLocale()) {
      __bc.append("tabs-nondefault-locale");
    }
    __bc.append("\"");
    __bc.append(" watchState=\"");
    __bc.append(HtmlStringUtil.html("tab"));
    __bc.append("\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<div class=\"jt-tabpanel-body\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<div class=\"jt-tabpanel-navigation\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<tbody>");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<tr>");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<td align=\"left\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<tbody>");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<tr>");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    // Comments header: the tab id is fixed to Comments, and the tooltip is the key stroke for
    // SwitchToCommentsTab. Being the first cell is what makes index 0 in showTab mean the comments
    // child.
    __bc.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    __bc.append(HtmlStringUtil.html("Comments"));
    __bc.append("\" title=\"");
    __bc.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToCommentsTab").getPresentation()));
    __bc.append("\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<div class=\"jt-panel-title\">");
    // Comments title child under ref name ct. isAttribute is always false here, and
    // allowRegularUiUpdate is passed through unchanged.
    Map<String, Object> newVars = TemplateComponent.newParamsMap();
    newVars.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    newVars.put("isAttribute", false);
    newVars.put("allowRegularUiUpdate", (Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent newTemplateComponent = null;
    TemplateComponent contextParent = __bc.getCurrentTemplateComponent();
    if (contextParent != null) {
      String refName = "ct";
      // Reuses the child from the previous pass under the same ref name and only replaces its
      // parameters, so its own state survives a re-render. Otherwise a new child is created.
      newTemplateComponent = __bc.getOldChildTemplateComponent(refName);
      if (newTemplateComponent == null) {
        newTemplateComponent = new CommentsTitle_HtmlTemplateComponent(contextParent, refName, newVars);
      } else {
        newTemplateComponent.setTemplateParameters(newVars);
      }
    } else {
      // Without a current component, the child is made with no parent or ref name and is not
      // registered as a child.
      newTemplateComponent = new CommentsTitle_HtmlTemplateComponent(null, null, null, newVars);
    }
    newTemplateComponent.setRefName("ct");
    TemplateComponent __parent__tmp = __bc.getCurrentTemplateComponent();
    if (__parent__tmp != null) {
      // Registering the child with this component is what puts it into the children map that
      // showTab reads by ref name.
      __parent__tmp.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(newTemplateComponent, __bc);
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</td>");
    __bc.appendNewLine();
    // Every tab body opens a content block with the same id, __TAB_PANEL_ITEM_BODY_issueTabs. It
    // has to match the id given to addContentPlaceholder in the content div below.
    final String __contentBlockId__issueTabs413930 = "__TAB_PANEL_ITEM_BODY_" + "issueTabs";
    __bc.startContentBlock(__contentBlockId__issueTabs413930);
    __bc.appendIndent();
    __bc.append("<div class=\"jt-panel-inactive\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<div");
    __bc.append(">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    // Comments body child under ref name c. scrollable is forced to false, while replyTo,
    // printView, both attachment callbacks, attachmentActions and allowRegularUiUpdate are copied
    // from this component's parameters under the same keys.
    Map<String, Object> newVars1 = TemplateComponent.newParamsMap();
    newVars1.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    newVars1.put("scrollable", false);
    newVars1.put("replyTo", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    newVars1.put("attachmentUpdated", (_FunctionTypes._void_P1_E0) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
    newVars1.put("printView", (Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
    newVars1.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
    newVars1.put("attachmentActions", (TemplateComponent) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
    newVars1.put("allowRegularUiUpdate", (Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent newTemplateComponent1 = null;
    TemplateComponent contextParent1 = __bc.getCurrentTemplateComponent();
    if (contextParent1 != null) {
      String refName1 = "c";
      newTemplateComponent1 = __bc.getOldChildTemplateComponent(refName1);
      if (newTemplateComponent1 == null) {
        newTemplateComponent1 = new Comments_HtmlTemplateComponent(contextParent1, refName1, newVars1);
      } else {
        newTemplateComponent1.setTemplateParameters(newVars1);
      }
    } else {
      newTemplateComponent1 = new Comments_HtmlTemplateComponent(null, null, null, newVars1);
    }
    newTemplateComponent1.setRefName("c");
    TemplateComponent __parent__tmp1 = __bc.getCurrentTemplateComponent();
    if (__parent__tmp1 != null) {
      __parent__tmp1.addChildTemplateComponent(newTemplateComponent1.getTemplateName(), newTemplateComponent1);
    }
    new AbstractWrapper(newTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext __bc) {
        return true;
      }
    };
    TemplateComponent.buildTemplateComponent(newTemplateComponent1, __bc);
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.endContentBlock();
    __bc.appendIndent();
    // A separator cell follows every header cell, including the last one in the row.
    __bc.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    __bc.appendNewLine();
    // The History header and body are written only when onEnter found a History tab. The header
    // then takes the second cell, which matches index 1 in showTab.
    if (historyTab != null) {
      __bc.appendIndent();
      __bc.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      __bc.append(HtmlStringUtil.html(historyTab.getId()));
      __bc.append("\" title=\"");
      __bc.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToHistoryTab").getPresentation()));
      __bc.append("\">");
      __bc.appendNewLine();
      __bc.increaseIndent();
      __bc.appendIndent();
      __bc.append("<div class=\"jt-panel-title\">");
      __bc.appendNewLine();
      __bc.increaseIndent();
      __bc.appendIndent();
      __bc.append("<div>");
      // The title text is supplied by the History tab itself and is given the current issue.
      __bc.append(historyTab.getName((Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      __bc.append("</div>");
      __bc.appendNewLine();
      __bc.decreaseIndent();
      __bc.appendIndent();
      __bc.append("</div>");
      __bc.appendNewLine();
      __bc.decreaseIndent();
      __bc.appendIndent();
      __bc.append("</td>");
      __bc.appendNewLine();
      final String __contentBlockId__issueTabs414347 = "__TAB_PANEL_ITEM_BODY_" + "issueTabs";
      __bc.startContentBlock(__contentBlockId__issueTabs414347);
      __bc.appendIndent();
      __bc.append("<div class=\"jt-panel-inactive\">");
      Map<String, Object> newVars2 = TemplateComponent.newParamsMap();
      newVars2.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent newTemplateComponent2 = null;
      TemplateComponent contextParent2 = __bc.getCurrentTemplateComponent();
      // The body component is created by template name through TemplateComponent.create, so its
      // concrete type comes from the tab at run time.
      String templateName2 = historyTab.getTemplateName();
      if (contextParent2 != null) {
        String refName2 = "h";
        newTemplateComponent2 = __bc.getOldChildTemplateComponent(refName2);
        if (newTemplateComponent2 == null) {
          newTemplateComponent2 = TemplateComponent.create(templateName2, contextParent2, refName2, newVars2);
        } else {
          newTemplateComponent2.setTemplateParameters(newVars2);
        }
      } else {
        // Without a current component, create takes only the template name, and the parameters are
        // set in a separate step.
        newTemplateComponent2 = TemplateComponent.create(templateName2);
        newTemplateComponent2.setTemplateParameters(newVars2);
      }
      // Script dependencies are added for the children created by template name; the children
      // built from fixed classes in this method do not get this call.
      LinkUtil.addDynamicTemplateScriptDependencies(__bc, templateName2);
      newTemplateComponent2.setRefName("h");
      TemplateComponent __parent__tmp2 = __bc.getCurrentTemplateComponent();
      if (__parent__tmp2 != null) {
        __parent__tmp2.addChildTemplateComponent(newTemplateComponent2.getTemplateName(), newTemplateComponent2);
      }
      new AbstractWrapper(newTemplateComponent2) {
        public boolean shouldRenderUnWrapped(TBuilderContext __bc) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(newTemplateComponent2, __bc);
      __bc.append("</div>");
      __bc.appendNewLine();
      __bc.endContentBlock();
      __bc.appendIndent();
      __bc.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __bc.appendNewLine();
    }
    // Linked Issues header: the third cell when History is present, the second otherwise. The
    // tooltip shows the SwitchToLinksTab key stroke.
    __bc.appendIndent();
    __bc.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    __bc.append(HtmlStringUtil.html("Linked Issues"));
    __bc.append("\" title=\"");
    __bc.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToLinksTab").getPresentation()));
    __bc.append("\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<div class=\"jt-panel-title\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<div>");
    __bc.appendNewLine();
    // The localized Linked Issues title takes one argument, filled by the callback below with an
    // otherwise empty span whose id is issueLinksCount. The span gets the ring-tabs__btn__counter
    // class only when allowRegularUiUpdate is true.
    __bc.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueTabs.{number}_Linked_Issues", __bc, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __bc) {
        __bc.append("<span");
        if (((Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
          __bc.append(" class=\"ring-tabs__btn__counter\"");
        }
        __bc.append(" id=\"");
        __bc.append(HtmlStringUtil.html(__bc.checkId("issueLinksCount", (new String[]{}))));
        __bc.append("\">&nbsp;</span>");
      }
    }});
    __bc.appendIndent();
    __bc.append("");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</td>");
    __bc.appendNewLine();
    final String __contentBlockId__issueTabs414759 = "__TAB_PANEL_ITEM_BODY_" + "issueTabs";
    __bc.startContentBlock(__contentBlockId__issueTabs414759);
    __bc.appendIndent();
    __bc.append("<div class=\"jt-panel-inactive\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    // Issue links child under ref name il. Two keys are renamed on the way: permittedLinkedIssues
    // is passed as permittedLinks, and attachmentActions is passed as attachActions.
    Map<String, Object> newVars3 = TemplateComponent.newParamsMap();
    newVars3.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    newVars3.put("permittedLinks", (IssuesView) __bc.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
    newVars3.put("filterData", (FilterData) __bc.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    newVars3.put("attachActions", (TemplateComponent) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
    TemplateComponent newTemplateComponent3 = null;
    TemplateComponent contextParent3 = __bc.getCurrentTemplateComponent();
    if (contextParent3 != null) {
      String refName3 = "il";
      newTemplateComponent3 = __bc.getOldChildTemplateComponent(refName3);
      if (newTemplateComponent3 == null) {
        newTemplateComponent3 = new IssueLinks_HtmlTemplateComponent(contextParent3, refName3, newVars3);
      } else {
        newTemplateComponent3.setTemplateParameters(newVars3);
      }
    } else {
      newTemplateComponent3 = new IssueLinks_HtmlTemplateComponent(null, null, null, newVars3);
    }
    newTemplateComponent3.setRefName("il");
    TemplateComponent __parent__tmp3 = __bc.getCurrentTemplateComponent();
    if (__parent__tmp3 != null) {
      __parent__tmp3.addChildTemplateComponent(newTemplateComponent3.getTemplateName(), newTemplateComponent3);
    }
    new AbstractWrapper(newTemplateComponent3) {
      public boolean shouldRenderUnWrapped(TBuilderContext __bc) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(newTemplateComponent3, __bc);
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.endContentBlock();
    __bc.appendIndent();
    __bc.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    __bc.appendNewLine();
    // The Similar Issues header has no title attribute, because no key stroke is looked up for it.
    __bc.appendIndent();
    __bc.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    __bc.append(HtmlStringUtil.html("Similar Issues"));
    __bc.append("\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    __bc.append("<div class=\"jt-panel-title\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    // The title markup is first built into a separate string by ContentBuilder and then appended,
    // rather than written straight into this builder.
    __bc.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __bc) {
        __bc.appendIndent();
        __bc.append("<div>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueTabs.Similar_Issues", __bc, new Object[]{});
        __bc.append("</div>");
        __bc.appendNewLine();
      }
    }, false));
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</td>");
    __bc.appendNewLine();
    final String __contentBlockId__issueTabs415506 = "__TAB_PANEL_ITEM_BODY_" + "issueTabs";
    __bc.startContentBlock(__contentBlockId__issueTabs415506);
    __bc.appendIndent();
    __bc.append("<div class=\"jt-panel-inactive\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    __bc.appendIndent();
    // Similar issues child under ref name si; it receives only the issue and filterData.
    Map<String, Object> newVars4 = TemplateComponent.newParamsMap();
    newVars4.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    newVars4.put("filterData", (FilterData) __bc.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    TemplateComponent newTemplateComponent4 = null;
    TemplateComponent contextParent4 = __bc.getCurrentTemplateComponent();
    if (contextParent4 != null) {
      String refName4 = "si";
      newTemplateComponent4 = __bc.getOldChildTemplateComponent(refName4);
      if (newTemplateComponent4 == null) {
        newTemplateComponent4 = new SimilarIssues_HtmlTemplateComponent(contextParent4, refName4, newVars4);
      } else {
        newTemplateComponent4.setTemplateParameters(newVars4);
      }
    } else {
      newTemplateComponent4 = new SimilarIssues_HtmlTemplateComponent(null, null, null, newVars4);
    }
    newTemplateComponent4.setRefName("si");
    TemplateComponent __parent__tmp4 = __bc.getCurrentTemplateComponent();
    if (__parent__tmp4 != null) {
      __parent__tmp4.addChildTemplateComponent(newTemplateComponent4.getTemplateName(), newTemplateComponent4);
    }
    new AbstractWrapper(newTemplateComponent4) {
      public boolean shouldRenderUnWrapped(TBuilderContext __bc) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(newTemplateComponent4, __bc);
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.endContentBlock();
    __bc.appendIndent();
    __bc.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    __bc.appendNewLine();
    // Writes one header and one body per visible plugin tab, in list order. This order has to
    // agree with the index arithmetic in showTab.
    for (IssueTab t : visiblePluginTabs) {
      __bc.appendIndent();
      __bc.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      __bc.append(HtmlStringUtil.html(t.getId()));
      __bc.append("\">");
      __bc.appendNewLine();
      __bc.increaseIndent();
      __bc.appendIndent();
      __bc.append("<div class=\"jt-panel-title\">");
      __bc.append(t.getName((Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      __bc.append("</div>");
      __bc.appendNewLine();
      __bc.decreaseIndent();
      __bc.appendIndent();
      __bc.append("</td>");
      __bc.appendNewLine();
      final String __contentBlockId__issueTabs416013 = "__TAB_PANEL_ITEM_BODY_" + "issueTabs";
      __bc.startContentBlock(__contentBlockId__issueTabs416013);
      __bc.appendIndent();
      __bc.append("<div class=\"jt-panel-inactive\">");
      Map<String, Object> newVars5 = TemplateComponent.newParamsMap();
      newVars5.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent newTemplateComponent5 = null;
      TemplateComponent contextParent5 = __bc.getCurrentTemplateComponent();
      String templateName5 = t.getTemplateName();
      if (contextParent5 != null) {
        // The lookup key combines pluginTab with the tab's template name, so each plugin child is
        // found again by its template name. Two tabs that share a template name would map to the
        // same key.
        String refName5 = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
        newTemplateComponent5 = __bc.getOldChildTemplateComponent(refName5);
        if (newTemplateComponent5 == null) {
          newTemplateComponent5 = TemplateComponent.create(templateName5, contextParent5, refName5, newVars5);
        } else {
          newTemplateComponent5.setTemplateParameters(newVars5);
        }
      } else {
        newTemplateComponent5 = TemplateComponent.create(templateName5);
        newTemplateComponent5.setTemplateParameters(newVars5);
      }
      LinkUtil.addDynamicTemplateScriptDependencies(__bc, templateName5);
      // The ref name itself is the plain pluginTab, and the template name is kept as the call
      // parameter. showTab rebuilds the same combined key to find this child.
      newTemplateComponent5.setRefName("pluginTab");
      newTemplateComponent5.setCallParam(t.getTemplateName());
      TemplateComponent __parent__tmp5 = __bc.getCurrentTemplateComponent();
      if (__parent__tmp5 != null) {
        __parent__tmp5.addChildTemplateComponent(newTemplateComponent5.getTemplateName(), newTemplateComponent5);
      }
      new AbstractWrapper(newTemplateComponent5) {
        public boolean shouldRenderUnWrapped(TBuilderContext __bc) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(newTemplateComponent5, __bc);
      __bc.append("</div>");
      __bc.appendNewLine();
      __bc.endContentBlock();
      __bc.appendIndent();
      __bc.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __bc.appendNewLine();
    }
    // Closes the header row and the two nested tables opened above, with one decreaseIndent for
    // each earlier increaseIndent.
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</tr>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</tbody>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</table>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</td>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</tr>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</tbody>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</table>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.appendIndent();
    __bc.append("<div class=\"jt-tabpanel-content\">");
    __bc.appendNewLine();
    __bc.increaseIndent();
    // Marks the place for the content blocks written above under this same id, inside the content
    // div.
    __bc.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_issueTabs");
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
    __bc.decreaseIndent();
    __bc.appendIndent();
    __bc.append("</div>");
    __bc.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate, in the same order, under the same ref names and
   * with the same parameters, but writes no markup and adds no script dependencies. Any change to
   * a child's ref name or parameters in renderTemplate has to be repeated here, or the two passes
   * would disagree.
   */
  protected void doBuildComponentTree(Map<String, Object> __vars, final TBuilderContext __bc) {
    {
      Map<String, Object> newVars1 = TemplateComponent.newParamsMap();
      newVars1.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      newVars1.put("isAttribute", false);
      newVars1.put("allowRegularUiUpdate", (Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent newTemplateComponent1 = null;
      TemplateComponent contextParent1 = __bc.getCurrentTemplateComponent();
      if (contextParent1 != null) {
        String refName1 = "ct";
        newTemplateComponent1 = __bc.getOldChildTemplateComponent(refName1);
        if (newTemplateComponent1 != null) {
          newTemplateComponent1.setTemplateParameters(newVars1);
        } else {
          newTemplateComponent1 = new CommentsTitle_HtmlTemplateComponent(contextParent1, refName1, newVars1);
        }
        contextParent1.addChildTemplateComponent(newTemplateComponent1.getTemplateName(), newTemplateComponent1);
      } else {
        // Without a parent, the child is created from its parameters alone and is not registered
        // anywhere.
        newTemplateComponent1 = new CommentsTitle_HtmlTemplateComponent(newVars1);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent1, __bc);
    }

    {
      Map<String, Object> newVars2 = TemplateComponent.newParamsMap();
      newVars2.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      newVars2.put("scrollable", false);
      newVars2.put("replyTo", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      newVars2.put("attachmentUpdated", (_FunctionTypes._void_P1_E0) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      newVars2.put("printView", (Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      newVars2.put("attachmentDeleted", (_FunctionTypes._void_P0_E0) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
      newVars2.put("attachmentActions", (TemplateComponent) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      newVars2.put("allowRegularUiUpdate", (Boolean) __bc.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent newTemplateComponent2 = null;
      TemplateComponent contextParent2 = __bc.getCurrentTemplateComponent();
      if (contextParent2 != null) {
        String refName2 = "c";
        newTemplateComponent2 = __bc.getOldChildTemplateComponent(refName2);
        if (newTemplateComponent2 != null) {
          newTemplateComponent2.setTemplateParameters(newVars2);
        } else {
          newTemplateComponent2 = new Comments_HtmlTemplateComponent(contextParent2, refName2, newVars2);
        }
        contextParent2.addChildTemplateComponent(newTemplateComponent2.getTemplateName(), newTemplateComponent2);
      } else {
        newTemplateComponent2 = new Comments_HtmlTemplateComponent(newVars2);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent2, __bc);
    }

    // Uses the same History condition as renderTemplate, so both passes build the same set of
    // children.
    if (historyTab != null) {
      {
        Map<String, Object> newVars3 = TemplateComponent.newParamsMap();
        newVars3.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent newTemplateComponent3 = null;
        TemplateComponent contextParent3 = __bc.getCurrentTemplateComponent();
        String templateName3 = historyTab.getTemplateName();
        if (contextParent3 != null) {
          String refName3 = "h";
          newTemplateComponent3 = __bc.getOldChildTemplateComponent(refName3);
          if (newTemplateComponent3 == null) {
            newTemplateComponent3 = TemplateComponent.create(templateName3, contextParent3, refName3, newVars3);
          } else {
            newTemplateComponent3.setTemplateParameters(newVars3);
          }
        } else {
          newTemplateComponent3 = TemplateComponent.create(templateName3);
          newTemplateComponent3.setTemplateParameters(newVars3);
        }
        newTemplateComponent3.setRefName("h");
        TemplateComponent.buildComponentTree(newTemplateComponent3, __bc);
      }

    }

    {
      Map<String, Object> newVars4 = TemplateComponent.newParamsMap();
      newVars4.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      newVars4.put("permittedLinks", (IssuesView) __bc.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
      newVars4.put("filterData", (FilterData) __bc.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      newVars4.put("attachActions", (TemplateComponent) __bc.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      TemplateComponent newTemplateComponent4 = null;
      TemplateComponent contextParent4 = __bc.getCurrentTemplateComponent();
      if (contextParent4 != null) {
        String refName4 = "il";
        newTemplateComponent4 = __bc.getOldChildTemplateComponent(refName4);
        if (newTemplateComponent4 != null) {
          newTemplateComponent4.setTemplateParameters(newVars4);
        } else {
          newTemplateComponent4 = new IssueLinks_HtmlTemplateComponent(contextParent4, refName4, newVars4);
        }
        contextParent4.addChildTemplateComponent(newTemplateComponent4.getTemplateName(), newTemplateComponent4);
      } else {
        newTemplateComponent4 = new IssueLinks_HtmlTemplateComponent(newVars4);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent4, __bc);
    }

    {
      Map<String, Object> newVars5 = TemplateComponent.newParamsMap();
      newVars5.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      newVars5.put("filterData", (FilterData) __bc.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent newTemplateComponent5 = null;
      TemplateComponent contextParent5 = __bc.getCurrentTemplateComponent();
      if (contextParent5 != null) {
        String refName5 = "si";
        newTemplateComponent5 = __bc.getOldChildTemplateComponent(refName5);
        if (newTemplateComponent5 != null) {
          newTemplateComponent5.setTemplateParameters(newVars5);
        } else {
          newTemplateComponent5 = new SimilarIssues_HtmlTemplateComponent(contextParent5, refName5, newVars5);
        }
        contextParent5.addChildTemplateComponent(newTemplateComponent5.getTemplateName(), newTemplateComponent5);
      } else {
        newTemplateComponent5 = new SimilarIssues_HtmlTemplateComponent(newVars5);
      }
      TemplateComponent.buildComponentTree(newTemplateComponent5, __bc);
    }

    for (IssueTab t : visiblePluginTabs) {
      {
        Map<String, Object> newVars6 = TemplateComponent.newParamsMap();
        newVars6.put("issue", (Entity) __bc.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent newTemplateComponent6 = null;
        TemplateComponent contextParent6 = __bc.getCurrentTemplateComponent();
        String templateName6 = t.getTemplateName();
        if (contextParent6 != null) {
          // Same combined key as in renderTemplate and showTab, so a child built here is reused by
          // the next render.
          String refName6 = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
          newTemplateComponent6 = __bc.getOldChildTemplateComponent(refName6);
          if (newTemplateComponent6 == null) {
            newTemplateComponent6 = TemplateComponent.create(templateName6, contextParent6, refName6, newVars6);
          } else {
            newTemplateComponent6.setTemplateParameters(newVars6);
          }
        } else {
          newTemplateComponent6 = TemplateComponent.create(templateName6);
          newTemplateComponent6.setTemplateParameters(newVars6);
        }
        newTemplateComponent6.setRefName("pluginTab");
        newTemplateComponent6.setCallParam(t.getTemplateName());
        if (contextParent6 != null) {
          contextParent6.addChildTemplateComponent(newTemplateComponent6.getTemplateName(), newTemplateComponent6);
        }
        TemplateComponent.buildComponentTree(newTemplateComponent6, __bc);
      }

    }

  }

  /**
   * Sends the markup of the child behind the activated tab. With a History tab the indexes are: 0 is
   * comments "c", 1 is history "h", 2 is links "il" and 3 is similar "si". Plugin tabs follow from
   * index 4 on. Without a History tab, every index from 1 on is shifted up by one first.
   */
  public void showTab(int tabIndex) {
    if (historyTab == null && tabIndex >= 1) {
      tabIndex++;
    }
    // Index 3 is the last fixed tab, so plugin tabs run from 4 up to 3 plus their count. For
    // example, with no History tab and two plugin tabs, a click on index 3 becomes 4; that is at
    // most 5 and picks plugin element 4 - 3 - 1 = 0.
    int lastCommonTabsIndex = 3;
    int lastLeftTabsIndex = lastCommonTabsIndex + ListSequence.fromList(visiblePluginTabs).count();
    if (tabIndex == 0) {
      // Each branch fetches the child by its ref name from this component's children and sends it,
      // together with its loaded template, as a command response.
      Widget.addCommandResponseSafe(((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")), HtmlTemplate.load(((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"))));
    } else if (tabIndex == 1) {
      Widget.addCommandResponseSafe(TemplateComponent.getChildrenTemplateComponents(this).get("h"), HtmlTemplate.load(TemplateComponent.getChildrenTemplateComponents(this).get("h")));
    } else if (tabIndex == 2) {
      Widget.addCommandResponseSafe(((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il")), HtmlTemplate.load(((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("il"))));
    } else if (tabIndex == 3) {
      Widget.addCommandResponseSafe(((SimilarIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("si")), HtmlTemplate.load(((SimilarIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("si"))));
    } else if (tabIndex <= lastLeftTabsIndex) {
      // With History present and two plugin tabs, index 5 gives element 5 - 3 - 1 = 1, the second
      // plugin tab.
      Widget.addCommandResponseSafe(TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ListSequence.fromList(visiblePluginTabs).getElement(tabIndex - lastCommonTabsIndex - 1).getTemplateName())), HtmlTemplate.load(TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ListSequence.fromList(visiblePluginTabs).getElement(tabIndex - lastCommonTabsIndex - 1).getTemplateName()))));
    }
  }

  /**
   * True when the application locale is not the DEFAULT_LOCALE object; the comparison is by
   * reference. The result adds tabs-nondefault-locale to the panel classes.
   */
  private boolean nonDefaultLocale() {
    return ApplicationMetaDataImpl.getLocale() != LocaleUtil.DEFAULT_LOCALE;
  }

  /**
   * Static getter that returns null for a null instance instead of throwing.
   */
  public static List<IssueTab> get$VisiblePluginTabs(IssueTabs_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.visiblePluginTabs;
    }
    return null;
  }

  /**
   * Replaces the list that both render passes and showTab iterate. Returns the stored list, or
   * returns null and changes nothing for a null instance.
   */
  public static List<IssueTab> set$VisiblePluginTabs(IssueTabs_HtmlTemplateComponent instance, List<IssueTab> value) {
    if (instance != null) {
      instance.visiblePluginTabs = value;
      return instance.visiblePluginTabs;
    }
    return null;
  }

  /**
   * Null-safe inequality: two nulls count as equal, a null against a non-null counts as unequal,
   * and otherwise equals decides.
   */
  private static boolean neq_yitm54_a0a0a0a0a0a0a2a1(Object a, Object b) {
    return !((a != null ? a.equals(b) : a == b));
  }

  /**
   * Null-safe equality used to find the History tab; a tab with a null id never matches, since the
   * other side is always History.
   */
  private static boolean eq_yitm54_a0a0a0a0a0a3a1(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

}
