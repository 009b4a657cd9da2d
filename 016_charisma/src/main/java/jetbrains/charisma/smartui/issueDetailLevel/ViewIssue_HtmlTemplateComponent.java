/*
 * Renders one issue as a div of child components and builds the same children when only the
 * component tree is needed. Both renderTemplate and doBuildComponentTree go through children(), so
 * the two passes create the same child ref names under the same conditions. onEnter must run
 * before either pass: it turns missing boolean flags into false, which flag() relies on. The
 * comment counter gets a callback that walks up the parent chain to the enclosing IssueItem and
 * toggles its comments there.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateFactory;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateFactory;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateFactory;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * An issue as a row of the issue list: its id ("id"), summary ("s"), the number of comments that
 * shows or hides them ("ct"), and who created and updated it ("cu"); when its description is
 * expanded (and the list is not in summary mode) the description ("d") and the attachments
 * ("atchs"); when its comments are expanded, the comments ("cs"). A click on the number of
 * comments toggles them in the IssueItem that holds this view.
 * Parameters: "issue", "filterData", "descriptionExpanded", "commentsExpanded", "draggable",
 * "summaryMode", "attachmentActions", "allowRegularUiUpdate".
 */
public class ViewIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller, parent, ref name and parameters they
   * supply, and the rest are passed as null.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public ViewIssue_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public ViewIssue_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public ViewIssue_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public ViewIssue_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ViewIssue", params);
  }

  public ViewIssue_HtmlTemplateComponent() {
    super(null, null, "ViewIssue");
  }

  /**
   * Defaults the five boolean parameters to false. Without this, flag() would unbox a null Boolean
   * and throw NullPointerException whenever a caller left one of them out.
   */
  protected void onEnter() {
    for (String flag : new String[]{"descriptionExpanded", "commentsExpanded", "draggable", "summaryMode", "allowRegularUiUpdate"}) {
      if (getTemplateParameters().get(flag) == null) {
        getTemplateParameters().put(flag, false);
      }
    }
  }

  /**
   * Precondition: the parameter holds a Boolean. onEnter guarantees a non-null value only for its
   * five names.
   */
  private boolean flag(String name) {
    return ((Boolean) getTemplateParameters().get(name)).booleanValue();
  }

  /**
   * The returned callback is handed to the comments toggler child as "onToggle". When it runs, it
   * looks for the nearest IssueItem ancestor and asks that ancestor to toggle comments.
   */
  private _FunctionTypes._void_P0_E0 toggleComments() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The search starts at this component's parent and stops at the first IssueItem. If there
        // is no such ancestor, the click does nothing.
        for (TemplateComponent c = getParentTemplateComponent(); c != null; c = c.getParentTemplateComponent()) {
          if (c instanceof IssueItem_HtmlTemplateComponent) {
            ((IssueItem_HtmlTemplateComponent) c).toggleComments();
            return;
          }
        }
      }
    };
  }

  /**
   * Every child parameter map starts from its own issueParams() call holding only "issue", and
   * each child then adds its own keys to that map.
   */
  private Map<String, Object> issueParams() {
    Map<String, Object> params = TemplateComponent.newParamsMap();
    params.put("issue", getTemplateParameters().get("issue"));
    return params;
  }

  /**
   * Shared by rendering (render true) and tree building (render false), so the set of children and
   * their names "id", "s", "ct", "cu", "d", "atchs" and "cs" is the same in both passes.
   */
  private void children(TBuilderContext builderContext, boolean render) {
    ChildTemplates.build(this, builderContext, "id", null, issueParams(), new IssueId_HtmlTemplateFactory(), render);
    Map<String, Object> summary = issueParams();
    summary.put("filterData", getTemplateParameters().get("filterData"));
    ChildTemplates.build(this, builderContext, "s", null, summary, new IssueSummary_HtmlTemplateFactory(), render);
    Map<String, Object> toggler = issueParams();
    toggler.put("onToggle", toggleComments());
    ChildTemplates.build(this, builderContext, "ct", null, toggler, new IssueCommentsToggler_HtmlTemplateFactory(), render);
    Map<String, Object> info = issueParams();
    // The create/update info child is always asked for its compact form here.
    info.put("compactMode", true);
    ChildTemplates.build(this, builderContext, "cu", null, info, new IssueCreateUpdateInfo_HtmlTemplateFactory(), render);
    // Only the rendering pass writes this line break between the header children and the expanded
    // sections.
    if (render) {
      builderContext.appendNewLine();
    }
    // The description and attachments need descriptionExpanded to be true and summaryMode to be
    // false. For example, descriptionExpanded=true with summaryMode=true builds neither "d" nor
    // "atchs", yet the div still gets view-issue_expanded, because that class looks only at
    // descriptionExpanded.
    if (flag("descriptionExpanded") && !flag("summaryMode")) {
      ChildTemplates.build(this, builderContext, "d", null, issueParams(), new IssueDescription_HtmlTemplateFactory(), render);
      Map<String, Object> attachments = issueParams();
      attachments.put("allowRegularUiUpdate", getTemplateParameters().get("allowRegularUiUpdate"));
      // The attach button is shown whenever an attachmentActions value is present, whatever that
      // value is.
      attachments.put("showAttachButton", getTemplateParameters().get("attachmentActions") != null);
      ChildTemplates.build(this, builderContext, "atchs", null, attachments, new AttachmentPanel_HtmlTemplateFactory(), render);
    }
    // Comments depend only on commentsExpanded, so they appear in summary mode too.
    if (flag("commentsExpanded")) {
      Map<String, Object> comments = issueParams();
      comments.put("allowRegularUiUpdate", getTemplateParameters().get("allowRegularUiUpdate"));
      comments.put("attachmentActions", getTemplateParameters().get("attachmentActions"));
      ChildTemplates.build(this, builderContext, "cs", null, comments, new Comments_HtmlTemplateFactory(), render);
    }
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The same "viewIssue" input name feeds the refresh element id and the div's checked id
    // attribute, which ties a refresh of this component to this div.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("viewIssue")});
    setRefreshElementId(elementId);
    builderContext.appendIndent();
    builderContext.append("<div class=\"view-issue");
    // A draggable issue gets both a modifier class and a drag handle span, and the handle comes
    // before every child.
    if (flag("draggable")) {
      builderContext.append(" view-issue_draggable");
    }
    if (flag("descriptionExpanded")) {
      builderContext.append(" view-issue_expanded");
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("viewIssue")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (flag("draggable")) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"view-issue__drag-handle\"></span>");
      builderContext.appendNewLine();
    }
    children(builderContext, true);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child components without writing markup, with the same flag conditions as
   * rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    children(builderContext, false);
  }
}
