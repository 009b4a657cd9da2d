/*
 * Read-side view of the prefix trees: the map from name to tree, the key groups for alone values
 * and for filters, and sort and min helpers chosen by tree name.
 */
package jetbrains.youtrack.api.parser;

import java.util.Map;

import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;

public interface IPrefixTreesData {
  Map<String, PrefixIterable> getPrefixGarden();

  Iterable<String> getAloneValueTreeKeys();

  Iterable<String> getFilterTreeKeys();

  <T> Iterable<T> sort(String name, Iterable<T> entityIterable);

  <T> T min(String name, Iterable<T> sequence);
}
