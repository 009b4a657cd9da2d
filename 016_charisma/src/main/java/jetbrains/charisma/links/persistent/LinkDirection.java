package jetbrains.charisma.links.persistent;

/**
 * Which side of a link an issue is on: the source (outward), the target (inward), or either.
 * Undirected link types only have BOTH.
 */
public enum LinkDirection {
  OUTWARD,
  INWARD,
  BOTH
}
