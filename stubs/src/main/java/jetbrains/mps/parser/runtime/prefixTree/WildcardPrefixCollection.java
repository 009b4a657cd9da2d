/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * Wraps a prefix tree so that walking it understands the wildcard '*', which stands for any run of
 * characters, empty included: "in*ss" finds "In Progress", and "*bug" finds every key ending in
 * "bug". A key reached along several paths is read once. Changes go to the wrapped tree.
 */
public class WildcardPrefixCollection<T> implements PrefixCollection<T, T>, TraversablePrefixIterable<T> {
  public static final char WILDCARD = '*';

  private final PrefixTree tree;

  /**
   * @param tree a {@link PrefixTree} (or a subclass such as {@link PrefixTreeEx})
   */
  public WildcardPrefixCollection(PrefixCollection<T, T> tree) {
    if (!(tree instanceof PrefixTree)) {
      throw new IllegalArgumentException("Wildcard search needs a PrefixTree, got " + tree);
    }
    this.tree = (PrefixTree) tree;
  }

  public void addValue(CharIterable key, T value) {
    tree.addValue(key, value);
  }

  public Iterable<T> removeValues(CharIterable key, IPredicate<? super T> predicate) {
    return (Iterable<T>) (Iterable<?>) tree.removeValues(key, (IPredicate<Object>) predicate);
  }

  public int getNodesCount() {
    return tree.getNodesCount();
  }

  public void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<Object>> visitor) {
    tree.traverse(visitor);
  }

  public PrefixIterator<T> prefixIterator() {
    return new WildcardIterator();
  }

  private class WildcardIterator implements PrefixIterator<T> {
    /**
     * The nodes the input so far can stand at; empty once the input leads nowhere.
     */
    private Set<PrefixTree.Node> positions = Collections.singleton(tree.root());

    public boolean move(CharIterable step) {
      for (Character c : step) {
        if (positions.isEmpty()) {
          return false;
        }
        Set<PrefixTree.Node> next = newNodeSet();
        if (c == WILDCARD) {
          for (PrefixTree.Node node : positions) {
            for (PrefixTree.Node below : PrefixTree.subtree(node)) {
              next.add(below);
            }
          }
        } else {
          char folded = PrefixTree.fold(c);
          for (PrefixTree.Node node : positions) {
            PrefixTree.Node child = node.child(folded);
            if (child != null) {
              next.add(child);
            }
          }
        }
        positions = next;
      }
      return !positions.isEmpty();
    }

    public Iterable<T> getValues(IPredicate<T> predicate) {
      return tree.valuesOf(new ArrayList<PrefixTree.Node>(positions), predicate);
    }

    public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
      Set<PrefixTree.Node> nodes = newNodeSet();
      for (PrefixTree.Node node : positions) {
        if (nodes.contains(node)) {
          continue;
        }
        for (PrefixTree.Node below : PrefixTree.subtree(node)) {
          nodes.add(below);
        }
      }
      List<PrefixTree.Node> ordered = new ArrayList<PrefixTree.Node>(nodes);
      return tree.valuesOf(ordered, predicate);
    }
  }

  /**
   * Nodes compare by identity, and the set keeps the order they were found in.
   */
  private static Set<PrefixTree.Node> newNodeSet() {
    return new LinkedHashSet<PrefixTree.Node>();
  }
}
