/*
 * Foreground and background color pair kept in a two-slot tuple: slot 0 is the foreground, slot 1
 * the background.
 */
package jetbrains.youtrack.api.customfields;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class FieldColor extends MultiTuple._2<String, String> {

  public FieldColor() {
  }

  public FieldColor(String fg, String bg) {
    super(fg, bg);
  }

  /**
   * Writes slot 0 through the tuple setter and returns its result.
   */
  public String fg(String fg) {
    return super._0(fg);
  }

  public String bg(String bg) {
    return super._1(bg);
  }

  public String fg() {
    return super._0();
  }

  public String bg() {
    return super._1();
  }

  /**
   * Copies both slots from another pair and casts the result of assign back to FieldColor.
   */
  public FieldColor assignFrom(Tuples._2<String, String> oth) {
    return (FieldColor) super.assign(oth);
  }
}
