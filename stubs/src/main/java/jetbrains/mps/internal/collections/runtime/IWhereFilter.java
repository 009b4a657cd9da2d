// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * Decides whether an element of a sequence is kept (where, all, any, findFirst, removeWhere).
 */
public interface IWhereFilter<T> {
  boolean accept(T t);
}
