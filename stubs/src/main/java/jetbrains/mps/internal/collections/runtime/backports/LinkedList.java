// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime.backports;

/**
 * The linked list that list sequences are created over.
 */
public class LinkedList<T> extends java.util.LinkedList<T> {
  public LinkedList() {
  }
}
