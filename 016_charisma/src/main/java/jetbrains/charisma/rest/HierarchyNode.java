/*
 * Serializes an issue hierarchy tree into XML as nested node elements. The constructor converts
 * one IssueHierarchyNode into its issue, a flag saying whether it matched the search, and a list
 * of children. Through evalChild it recurses, so the whole subtree is built when the root is
 * constructed. The wikify, globalLinks and shouldIncludeField options are handed unchanged to
 * every Issue and every child, so the tree renders uniformly.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SortedSetSequence;

@XmlRootElement(
  name = "node"
)
@XmlType(
  name = "HierarchyNode"
)
public class HierarchyNode {
  @XmlElement(
    name = "issue"
  )
  private Issue issue;
  @XmlElement(
    name = "matchSearch"
  )
  private boolean matchSearch;
  @XmlElementWrapper(
    name = "children"
  )
  @XmlElement(
    name = "child"
  )
  private List<HierarchyNode> child;

  /**
   * No-argument constructor for JAXB; issue and child stay null and matchSearch stays false.
   */
  public HierarchyNode() {
  }

  public HierarchyNode(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    this.issue = this.evalIssue(node, wikify, globalLinks, shouldIncludeField);
    this.matchSearch = this.evalMatchSearch(node, wikify, globalLinks, shouldIncludeField);
    this.child = ListSequence.fromListWithValues(new ArrayList<HierarchyNode>(), this.evalChild(node, wikify, globalLinks, shouldIncludeField));
  }

  public Issue getIssue() {
    return this.issue;
  }

  public boolean getMatchSearch() {
    return this.matchSearch;
  }

  public List<HierarchyNode> getChild() {
    return this.child;
  }

  private Issue evalIssue(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    Issue issue = null;
    // A node without an issue keeps issue null, and no Issue is built for it.
    if (!(EntityOperations.equals(node.getIssue(), null))) {
      issue = new Issue(node.getIssue(), wikify, globalLinks, shouldIncludeField);
    }
    return issue;
  }

  private boolean evalMatchSearch(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    // The flag is the negation of notMatchesSearch; the rendering options are not used here.
    return !(node.notMatchesSearch());
  }

  private List<HierarchyNode> evalChild(IssueHierarchyNode node, boolean wikify, boolean globalLinks, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    List<HierarchyNode> nodes = ListSequence.fromList(new ArrayList<HierarchyNode>());
    {
      // Children are added in the iteration order of the sorted set from getChildren, so the child
      // elements keep that order. A leaf node yields an empty list.
      for (IssueHierarchyNode child : SortedSetSequence.fromSet(node.getChildren())) {
        ListSequence.fromList(nodes).addElement(new HierarchyNode(child, wikify, globalLinks, shouldIncludeField));
      }
    }
    return nodes;
  }
}
