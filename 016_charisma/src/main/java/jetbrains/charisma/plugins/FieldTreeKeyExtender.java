package jetbrains.charisma.plugins;

import jetbrains.youtrack.api.parser.IField;

/**
 * Supplies additional parser tree keys for an IField.
 */
public interface FieldTreeKeyExtender {
  /**
   * Called per parser field. The returned keys add to those the field already has.
   */
  Iterable<String> getAdditionalTreeKeys(IField field);
}
