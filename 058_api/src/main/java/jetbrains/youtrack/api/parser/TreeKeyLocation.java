/*
 * Ranks where a tree key is placed, from PRIMARY to NONE; putTree takes a primary and a secondary
 * location.
 */
package jetbrains.youtrack.api.parser;

public enum TreeKeyLocation {
  PRIMARY, MAJOR, NORMAL, MINOR, NONE;
}
