package jetbrains.charisma.main;

/**
 * Told when a new licence replaces the one in use.
 */
public interface LicenseParamsChangeListener {
  boolean isActive();

  void handle(CharismaLicenseCheckerContainer.LicenseParamsShort old, CharismaLicenseCheckerContainer.LicenseParamsShort current);
}
