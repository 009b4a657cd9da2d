package jetbrains.charisma.smartui.viewSettings;

/**
 * The pages of the view settings dialog of the issue list: how the issues are sorted, and which
 * of their fields are shown.
 */
public enum SettingsType {
  SORT,
  VISIBILITY
}
