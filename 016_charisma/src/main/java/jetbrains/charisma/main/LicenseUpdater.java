/*
 * Contract for one license update step, run only when isEnabled returns true.
 */
package jetbrains.charisma.main;

public interface LicenseUpdater {

  boolean isEnabled();

  void doUpdate();

}
