/*
 * Receives typed cell values, or an empty cell, during a data export.
 */
package jetbrains.youtrack.api.reports;

public interface DataExportWriter {
  void writeEmptyValue();

  void writeString(String value);

  void writeInteger(Integer value);

  void writeFloat(Float value);

  void writeDate(Long value);
}
