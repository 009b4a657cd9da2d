package jetbrains.charisma.smartui.issueCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

/**
 * One issue of a search result shown as a tree of subtasks: found issues hang under their
 * parents; a parent that was not found is shown too (it does not match the search) if the user
 * may read it. Nodes are ordered by the position of the first found issue of their subtree; the
 * first issues of a manually ordered folder keep their positions.
 */
public class IssueHierarchyNode implements Comparable<IssueHierarchyNode> {
  private final Entity issue;
  private final boolean matches;
  private int weight;
  private final SortedSet<IssueHierarchyNode> children = new TreeSet<IssueHierarchyNode>();
  private final List<IssueHierarchyNode> unsorted = new ArrayList<IssueHierarchyNode>();

  private IssueHierarchyNode(Entity issue, Integer index) {
    this.issue = issue;
    this.matches = index != null;
    this.weight = index == null ? Integer.MAX_VALUE : index;
  }

  /**
   * The issue, null for the root of the tree.
   */
  public Entity getIssue() {
    return issue;
  }

  public boolean notMatchesSearch() {
    return !matches;
  }

  public SortedSet<IssueHierarchyNode> getChildren() {
    return children;
  }

  /**
   * The tree of the found issues; the returned root has no issue, the top issues are its
   * children.
   *
   * @param subtaskAssociations the associations an issue keeps its parent under; null for those
   *                            of the "Subtask" link type
   */
  public static IssueHierarchyNode buildHierarchy(Iterable<Entity> issues, FilterData filterData, java.util.Set<String> subtaskAssociations) {
    if (subtaskAssociations == null) {
      subtaskAssociations = IssueLinkPrototypeImpl.getSubtaskAssociations();
    }
    Entity user = filterData.getUser();
    Map<Long, Integer> indices = new HashMap<Long, Integer>();
    List<Entity> found = new ArrayList<Entity>();
    int position = 1;
    for (Entity issue : issues) {
      indices.put(issue.getId().getLocalId(), position++);
      found.add(issue);
    }
    IssueHierarchyNode root = new IssueHierarchyNode(null, null);
    Map<Long, IssueHierarchyNode> nodes = new HashMap<Long, IssueHierarchyNode>();
    for (Entity issue : found) {
      if (nodes.containsKey(issue.getId().getLocalId())) {
        continue;
      }
      IssueHierarchyNode child = null;
      Entity current = issue;
      while (true) {
        long key = current.getId().getLocalId();
        IssueHierarchyNode node = new IssueHierarchyNode(current, indices.get(key));
        nodes.put(key, node);
        if (child != null) {
          node.unsorted.add(child);
        }
        Entity parent = parent(current, user, subtaskAssociations, indices);
        if (parent == null) {
          root.unsorted.add(node);
          break;
        }
        IssueHierarchyNode parentNode = nodes.get(parent.getId().getLocalId());
        if (parentNode != null) {
          parentNode.unsorted.add(node);
          break;
        }
        child = node;
        current = parent;
      }
    }
    root.adjustWeight(filterData.getNumberOfOrderedIssues());
    return root;
  }

  /**
   * The parent of the issue, unless it lies outside the found issues and the user may not read
   * it.
   */
  private static Entity parent(Entity issue, Entity user, java.util.Set<String> subtaskAssociations, Map<Long, Integer> indices) {
    Entity parent = IssueImpl.getParentIssue(subtaskAssociations, issue);
    if (parent != null && !indices.containsKey(parent.getId().getLocalId()) && !((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).isAccessible(Operation.READ, user, parent)) {
      return null;
    }
    return parent;
  }

  /**
   * Sorts the subtree and answers its smallest weight; a node moves to the weight of its first
   * found descendant unless it is one of the manually ordered issues.
   */
  private int adjustWeight(long numberOfOrdered) {
    int min = weight;
    for (IssueHierarchyNode child : unsorted) {
      min = Math.min(min, child.adjustWeight(numberOfOrdered));
    }
    if (weight > numberOfOrdered) {
      weight = min;
    }
    children.addAll(unsorted);
    unsorted.clear();
    return min;
  }

  public int compareTo(IssueHierarchyNode other) {
    if (weight != other.weight) {
      return weight < other.weight ? -1 : 1;
    }
    long x = issue == null ? -1 : issue.getId().getLocalId();
    long y = other.issue == null ? -1 : other.issue.getId().getLocalId();
    return x < y ? -1 : (x == y ? 0 : 1);
  }
}
