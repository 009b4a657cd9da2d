/*
 * A named unit whose install method takes no arguments and returns nothing.
 */
package jetbrains.youtrack.api.parser;

public interface IPrefixTreeInstaller {
  String getName();

  void install();
}
