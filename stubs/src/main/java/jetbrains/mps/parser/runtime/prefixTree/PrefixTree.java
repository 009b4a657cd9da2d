/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;

/**
 * A character tree (trie) that stores values under string keys and finds them by prefix. Keys are
 * compared ignoring case, so "Open" is found by "op" and by "OP". A key may hold several values.
 * Values are of any class. Not thread-safe: the owner of the tree locks around reads and writes.
 */
public class PrefixTree implements PrefixCollection<Object, Object>, TraversablePrefixIterable<Object> {
  private final Node root = new Node();
  private int nodesCount = 1;

  public PrefixTree() {
  }

  public void addValue(CharIterable key, Object value) {
    Node node = root;
    for (Character c : key) {
      Node child = node.child(fold(c));
      if (child == null) {
        child = node.addChild(fold(c));
        nodesCount++;
      }
      node = child;
    }
    node.addValue(value);
  }

  public void addValue(String key, Object value) {
    addValue(new CharSequenceIterable(key), value);
  }

  public Iterable<Object> removeValues(CharIterable key, IPredicate<? super Object> predicate) {
    List<Node> path = new ArrayList<Node>();
    Node node = root;
    path.add(node);
    for (Character c : key) {
      node = node.child(fold(c));
      if (node == null) {
        return Collections.emptyList();
      }
      path.add(node);
    }
    List<Object> removed = new ArrayList<Object>();
    int kept = 0;
    for (int i = 0; i < node.valueCount; i++) {
      Object value = node.values[i];
      if (predicate == null || predicate.matches(value)) {
        removed.add(value);
      } else {
        node.values[kept++] = value;
      }
    }
    Arrays.fill(node.values, kept, node.valueCount, null);
    node.valueCount = kept;
    // Nodes left without values and children are cut off, from the key's end towards the root.
    for (int i = path.size() - 1; i > 0; i--) {
      Node current = path.get(i);
      if (current.valueCount > 0 || current.size > 0) {
        break;
      }
      path.get(i - 1).removeChild(current.key);
      nodesCount--;
    }
    return removed;
  }

  public PrefixIterator<Object> prefixIterator() {
    return new TreeIterator();
  }

  public int getNodesCount() {
    return nodesCount;
  }

  public void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<Object>> visitor) {
    traverse(root, new StringBuilder(), visitor);
  }

  private void traverse(Node node, StringBuilder path, _FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<Object>> visitor) {
    visitor.invoke(path.toString(), node.storedValues());
    for (int i = 0; i < node.size; i++) {
      path.append(node.keys[i]);
      traverse(node.children[i], path, visitor);
      path.setLength(path.length() - 1);
    }
  }

  /**
   * The value handed out for a stored value, or null to skip it. Plain trees hand out what was
   * stored.
   */
  protected Object read(Object stored) {
    return stored;
  }

  Node root() {
    return root;
  }

  static char fold(char c) {
    return Character.toLowerCase(c);
  }

  /**
   * Values stored at the given nodes, read and filtered, lazily.
   */
  <T> Iterable<T> valuesOf(final Iterable<Node> nodes, final IPredicate<T> predicate) {
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        final Iterator<Node> nodeIterator = nodes.iterator();
        return new LookAheadIterator<T>() {
          private Node node;
          private int index;

          protected boolean advance() {
            while (true) {
              while (node != null && index < node.valueCount) {
                T value = (T) read(node.values[index++]);
                if (value != null && (predicate == null || predicate.matches(value))) {
                  setNext(value);
                  return true;
                }
              }
              if (!nodeIterator.hasNext()) {
                return false;
              }
              node = nodeIterator.next();
              index = 0;
            }
          }
        };
      }
    };
  }

  /**
   * The node and all nodes below it, depth first, children in key order.
   */
  static Iterable<Node> subtree(final Node top) {
    return new Iterable<Node>() {
      public Iterator<Node> iterator() {
        final List<Node> stack = new ArrayList<Node>();
        stack.add(top);
        return new Iterator<Node>() {
          public boolean hasNext() {
            return !stack.isEmpty();
          }

          public Node next() {
            if (stack.isEmpty()) {
              throw new NoSuchElementException();
            }
            Node node = stack.remove(stack.size() - 1);
            for (int i = node.size - 1; i >= 0; i--) {
              stack.add(node.children[i]);
            }
            return node;
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  private class TreeIterator implements PrefixIterator<Object> {
    private Node node = root;

    public boolean move(CharIterable step) {
      if (node == null) {
        return false;
      }
      for (Character c : step) {
        node = node.child(fold(c));
        if (node == null) {
          return false;
        }
      }
      return true;
    }

    public Iterable<Object> getValues(IPredicate<Object> predicate) {
      if (node == null) {
        return Collections.emptyList();
      }
      return valuesOf(Collections.singletonList(node), predicate);
    }

    public Iterable<Object> getDescendantValues(IPredicate<Object> predicate) {
      if (node == null) {
        return Collections.emptyList();
      }
      return valuesOf(subtree(node), predicate);
    }
  }

  static final class Node {
    private static final char[] NO_KEYS = new char[0];
    private static final Node[] NO_CHILDREN = new Node[0];
    private static final Object[] NO_VALUES = new Object[0];

    char key;
    char[] keys = NO_KEYS;
    Node[] children = NO_CHILDREN;
    int size;
    Object[] values = NO_VALUES;
    int valueCount;

    Node child(char c) {
      int index = Arrays.binarySearch(keys, 0, size, c);
      return index >= 0 ? children[index] : null;
    }

    Node addChild(char c) {
      int index = -(Arrays.binarySearch(keys, 0, size, c) + 1);
      if (size == keys.length) {
        int capacity = size == 0 ? 2 : size * 2;
        keys = Arrays.copyOf(keys, capacity);
        children = Arrays.copyOf(children, capacity);
      }
      System.arraycopy(keys, index, keys, index + 1, size - index);
      System.arraycopy(children, index, children, index + 1, size - index);
      Node child = new Node();
      child.key = c;
      keys[index] = c;
      children[index] = child;
      size++;
      return child;
    }

    void removeChild(char c) {
      int index = Arrays.binarySearch(keys, 0, size, c);
      if (index < 0) {
        return;
      }
      System.arraycopy(keys, index + 1, keys, index, size - index - 1);
      System.arraycopy(children, index + 1, children, index, size - index - 1);
      size--;
      children[size] = null;
    }

    void addValue(Object value) {
      if (valueCount == values.length) {
        values = Arrays.copyOf(values, valueCount == 0 ? 1 : valueCount * 2);
      }
      values[valueCount++] = value;
    }

    List<Object> storedValues() {
      return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(values, valueCount)));
    }
  }
}
