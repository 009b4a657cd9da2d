/*
 * Stand-in for the MPS parser runtime (lexer), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.lexer;

/**
 * A run of characters fed to a prefix iterator in one step. toString() gives the characters as a
 * string.
 */
public interface CharIterable extends Iterable<Character> {
  String toString();
}
