// Stand-in for the MPS dates runtime library (jetbrains.mps.baseLanguage.dates.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.baseLanguage.dates.runtime;

/**
 * The comparison DateTimeOperations.compare makes.
 */
public enum CompareType {
  EQ,
  NE,
  LT,
  LE,
  GT
}
