// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * Called once for each element of a sequence by visitAll.
 */
public interface IVisitor<T> {
  void visit(T t);
}
