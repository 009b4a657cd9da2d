/*
 * Exporter with an id, display name and MIME type that writes an ExportDataSource to a stream, a
 * servlet response or a returned response action.
 */
package jetbrains.youtrack.api.reports;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import webr.framework.runtime.response.ResponseAction;

public interface DataExporter {
  String getId();

  String getLocalizedName();

  String getMimeType();

  void export(ExportDataSource dataSource, OutputStream os);

  void export(ExportDataSource dataSource, HttpServletResponse response);

  ResponseAction export(ExportDataSource dataSource);
}
