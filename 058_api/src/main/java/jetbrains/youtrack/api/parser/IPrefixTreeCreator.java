/*
 * Has an ordinal and adds its own prefix tree into an IPrefixTrees.
 */
package jetbrains.youtrack.api.parser;

public interface IPrefixTreeCreator {
  int getOrdinal();

  void addPrefixTreeTo(IPrefixTrees trees);
}
