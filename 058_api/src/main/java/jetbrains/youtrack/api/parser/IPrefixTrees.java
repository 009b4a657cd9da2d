/*
 * A named registry of prefix trees. init sets it up and isInited reports whether it has run.
 * putTree registers a tree with two key locations and a comparator. Access goes through callbacks:
 * read hands over one tree or the whole IPrefixTreesData, and write hands over a PrefixCollection
 * for one tree.
 */
package jetbrains.youtrack.api.parser;

import java.util.Comparator;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;

public interface IPrefixTrees {
  void init();

  boolean isInited();

  void putTree(String name, PrefixIterable tree, TreeKeyLocation primaryLocation, TreeKeyLocation secondaryLocation, Comparator comparator);

  boolean hasTree(String name);

  Comparator getComparator(String name);

  <T> T read(String name, _FunctionTypes._return_P1_E0<? extends T, ? super PrefixIterable> callback);

  <T> T read(_FunctionTypes._return_P1_E0<? extends T, ? super IPrefixTreesData> callback);

  void write(String name, _FunctionTypes._void_P1_E0<? super PrefixCollection> callback);
}
