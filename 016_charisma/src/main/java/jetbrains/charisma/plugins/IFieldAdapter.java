/*
 * Exposes one issue field for display: its name, its value as a string, its colors and its flags.
 */
package jetbrains.charisma.plugins;

public interface IFieldAdapter {
  String getName();

  String getValue();

  String getBackgroundColor();

  String getForegroundColor();

  boolean isMultiValue();

  boolean isReadAccessible();

  boolean isTextCustomField();
}
