// Stand-in for the MPS dates runtime library (jetbrains.mps.baseLanguage.dates.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.Period;

/**
 * Arithmetic on instants held as epoch milliseconds.
 */
public class DateTimeArithmetics {

  private DateTimeArithmetics() {
  }

  /**
   * The time from the second instant to the first, as a period of hours, minutes, seconds and
   * milliseconds.
   */
  public static Period minus(Long a, Long b) {
    return new Period(a - b);
  }
}
