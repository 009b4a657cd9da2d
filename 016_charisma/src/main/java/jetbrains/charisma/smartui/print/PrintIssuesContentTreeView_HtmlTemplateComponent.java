/*
 * Renders an issue hierarchy recursively. Each component emits a PrintIssuesContent child for its
 * own node's issue, then one tree-view child for each subtask, whose level is one higher. The
 * result is a depth-first listing in which every issue precedes its subtasks. Rendering and
 * building the component tree share one helper, so both passes create the same children under the
 * same reference names.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.layout.ChildTemplates;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

/**
 * One issue of the printed list in tree view ("c", indented by its level) followed by its
 * subtasks, each again a tree view ("i" + issue) one level deeper. An issue that is only there as
 * the parent of found ones is marked as not matching the search.
 * Parameters: "hierarchy" (IssueHierarchyNode), "filterData", "compactMode", "level" (0 for a top
 * issue).
 */
public class PrintIssuesContentTreeView_HtmlTemplateComponent extends TemplateComponent {
  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "PrintIssuesContentTreeView", params);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent() {
    super(null, null, "PrintIssuesContentTreeView");
  }

  protected void onEnter() {
    // children unboxes "level" to int, so a missing level would fail there; a top issue therefore
    // starts at 0. compactMode defaults to false and is passed on unchanged to content and
    // subtasks.
    if (getTemplateParameters().get("level") == null) {
      getTemplateParameters().put("level", 0);
    }
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
  }

  /**
   * render chooses between writing HTML (true) and only building the child components (false). For
   * example, a level-0 node with two subtasks yields content "c" at level 0 and two tree views at
   * level 1. Each of those then emits its own content at level 1 and its subtasks at level 2.
   */
  private void children(TBuilderContext builderContext, boolean render) {
    IssueHierarchyNode node = (IssueHierarchyNode) getTemplateParameters().get("hierarchy");
    int level = (Integer) getTemplateParameters().get("level");
    Map<String, Object> content = TemplateComponent.newParamsMap();
    content.put("issue", node.getIssue());
    content.put("filterData", getTemplateParameters().get("filterData"));
    content.put("compactMode", getTemplateParameters().get("compactMode"));
    // The content component takes the depth under "issueLevel", while tree views use "level".
    // "unrelated" is true for an issue shown only as the parent of matching ones.
    content.put("issueLevel", level);
    content.put("unrelated", node.notMatchesSearch());
    // Each component has exactly one content child, so the fixed name "c" is unique within it.
    ChildTemplates.build(this, builderContext, "c", null, content, new PrintIssuesContent_HtmlTemplateFactory(), render);
    for (IssueHierarchyNode child : node.getChildren()) {
      Map<String, Object> params = TemplateComponent.newParamsMap();
      params.put("hierarchy", child);
      params.put("filterData", getTemplateParameters().get("filterData"));
      params.put("compactMode", getTemplateParameters().get("compactMode"));
      params.put("level", level + 1);
      // The reference name combines "i" with the subtask's issue, so sibling subtasks get distinct
      // names. The issue is also passed as the extra argument to ChildTemplates.build.
      ChildTemplates.build(this, builderContext, ParameterUtil.getParameterString("i", new Object[]{child.getIssue()}), child.getIssue(), params, new PrintIssuesContentTreeView_HtmlTemplateFactory(), render);
    }
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    children(builderContext, true);
  }

  /**
   * Uses the same children walk without output, so the component tree matches what renderTemplate
   * would render.
   */
  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    children(builderContext, false);
  }
}
