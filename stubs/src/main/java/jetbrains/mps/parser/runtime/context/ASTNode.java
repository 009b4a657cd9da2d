/*
 * Stand-in for the MPS parser runtime (parse context), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.context;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.lexer.Word;

/**
 * A node of the syntax tree a parser builds. Children are kept with the role they were added under,
 * rejected tries included; navigation (getChildren, children, descendants) sees only accepted
 * nodes. A node takes its match (accepted, position, length) from the symbol given to setSymbol;
 * a node made by hand, never parsed, counts as accepted.
 */
public class ASTNode extends Symbol implements Cloneable {
  private final ASTType type;
  private ASTNode parent;
  private List<ASTNode> children = new ArrayList<ASTNode>();
  private List<String> roles = new ArrayList<String>();
  private Symbol symbol;
  private List<Word> words;
  private String style;
  private boolean atom;
  private boolean closed;

  public ASTNode(ASTType type) {
    super(0, true);
    this.type = type;
  }

  public ASTType getType() {
    return type;
  }

  public boolean hasType(ASTType type) {
    return this.type == type;
  }

  /**
   * The node's parent; null for a root or a null node.
   */
  public static ASTNode getParent(ASTNode node) {
    return node == null ? null : node.parent;
  }

  /**
   * Takes the match of the symbol and remembers the words it was made on.
   */
  public void setSymbol(List<Word> words, Symbol symbol) {
    this.words = words;
    this.symbol = symbol;
    this.accepted = symbol.accepted;
    this.position = symbol.position;
    this.length = symbol.length;
    this.stopSuggest = symbol.stopSuggest;
  }

  /**
   * The symbol the node was matched with; null for a node made by hand.
   */
  public Symbol getSymbol() {
    return symbol;
  }

  /**
   * Style class for the words this node covers, as reported by getStyleRanges.
   */
  public void setStyle(String style) {
    this.style = style;
  }

  public String getStyle() {
    return style;
  }

  /**
   * Marks the node as one unit of the query (such as a keyword or a value); closed means it ends
   * with an explicit delimiter, like a closing brace or quote.
   */
  public void setAtom(boolean atom, boolean closed) {
    this.atom = atom;
    this.closed = closed;
  }

  public boolean isAtom() {
    return atom;
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Adds a child under the role (null for none) and returns the child.
   */
  public <T extends ASTNode> T addChild(String role, T child) {
    ASTNode node = child;
    if (node.parent != null) {
      node.parent.removeChild(node);
    }
    children.add(node);
    roles.add(role);
    node.parent = this;
    return child;
  }

  public static <T extends ASTNode> T addChild(ASTNode parent, String role, T child) {
    return parent.addChild(role, child);
  }

  /**
   * Adds the child under the role to the first of the nodes and returns the child; with no node the
   * child stays without a parent.
   */
  public static <T extends ASTNode> T addChild(Iterable<? extends ASTNode> parents, String role, T child) {
    for (ASTNode parent : parents) {
      return parent.addChild(role, child);
    }
    return child;
  }

  /**
   * Takes the node out of its parent.
   */
  public static void delete(ASTNode node) {
    if (node != null && node.parent != null) {
      node.parent.removeChild(node);
    }
  }

  private void removeChild(ASTNode child) {
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) == child) {
        children.remove(i);
        roles.remove(i);
        break;
      }
    }
    child.parent = null;
  }

  /**
   * Accepted children of the node under the role, in the order they were added. A null node has
   * none.
   */
  public static <T extends ASTNode> Iterable<T> getChildren(ASTNode node, String role) {
    List<T> result = new ArrayList<T>();
    if (node != null) {
      for (int i = 0; i < node.children.size(); i++) {
        ASTNode child = node.children.get(i);
        String childRole = node.roles.get(i);
        if (child.accepted && (role == null ? childRole == null : role.equals(childRole))) {
          result.add((T) child);
        }
      }
    }
    return result;
  }

  /**
   * Accepted children under the role of all the given nodes, node after node. The result is a
   * plain Iterable so that callers may read it as a sequence of any node class.
   */
  public static <T extends ASTNode> Iterable getChildren(Iterable<? extends ASTNode> nodes, String role) {
    List<T> result = new ArrayList<T>();
    if (nodes != null) {
      for (ASTNode node : nodes) {
        for (ASTNode child : ASTNode.<T>getChildren(node, role)) {
          result.add((T) child);
        }
      }
    }
    return result;
  }

  /**
   * Accepted children of the given types, whatever their role; all accepted children when no type
   * is given.
   */
  public <T extends ASTNode> Iterable<T> children(ASTType<? extends T>... types) {
    List<T> result = new ArrayList<T>();
    for (ASTNode child : children) {
      if (child.accepted && ofType(child, types)) {
        result.add((T) child);
      }
    }
    return result;
  }

  /**
   * Accepted nodes below this one (not the node itself) of the given types, depth first in child
   * order; all of them when no type is given.
   */
  public <T extends ASTNode> Iterable<T> descendants(ASTType<? extends T>... types) {
    List<T> result = new ArrayList<T>();
    collectDescendants(this, types, (List<ASTNode>) result);
    return result;
  }

  private static void collectDescendants(ASTNode node, ASTType[] types, List<ASTNode> result) {
    for (ASTNode child : node.children) {
      if (!child.accepted) {
        continue;
      }
      if (ofType(child, types)) {
        result.add(child);
      }
      collectDescendants(child, types, result);
    }
  }

  private static boolean ofType(ASTNode node, ASTType[] types) {
    if (types == null || types.length == 0) {
      return true;
    }
    for (ASTType type : types) {
      if (node.type == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * A deep copy of the subtree: same node classes and field values, fresh child lists. The copy
   * has no parent.
   */
  public ASTNode copy() {
    ASTNode copy;
    try {
      copy = (ASTNode) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
    copy.parent = null;
    copy.children = new ArrayList<ASTNode>(children.size());
    copy.roles = new ArrayList<String>(roles);
    for (ASTNode child : children) {
      ASTNode childCopy = child.copy();
      childCopy.parent = copy;
      copy.children.add(childCopy);
    }
    return copy;
  }

  /**
   * Style ranges of the styled accepted nodes in this subtree, in text order. A styled node covers
   * its words as a whole; styles of nodes inside it are not reported separately.
   */
  public Iterable<StyleRange> getStyleRanges() {
    List<StyleRange> result = new ArrayList<StyleRange>();
    collectStyleRanges(this, result);
    return result;
  }

  private static void collectStyleRanges(ASTNode node, List<StyleRange> result) {
    if (!node.accepted) {
      return;
    }
    if (node.style != null && node.length > 0 && node.words != null && node.position + node.length <= node.words.size()) {
      int start = node.words.get(node.position).getStartOffset();
      int end = node.words.get(node.position + node.length - 1).getEndOffset();
      result.add(new StyleRange(start, end - start, node.style, null));
      return;
    }
    for (ASTNode child : node.children) {
      collectStyleRanges(child, result);
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(String.valueOf(type));
    if (words != null && accepted) {
      result.append(" \"").append(Word.toString(words, position, position + length - 1)).append('"');
    }
    return result.toString();
  }
}
