/*
 * Supplies a file name, a header and data rows to a DataExportWriter.
 */
package jetbrains.youtrack.api.reports;

public interface ExportDataSource {
  String getFileName();

  void writeHeader(DataExportWriter writer);

  boolean hasNextDataRow(DataExportWriter writer);

  void writeDataRow(DataExportWriter writer);
}
