/*
 * Lists all available exporters and looks one up by MIME type.
 */
package jetbrains.youtrack.api.reports;

import java.util.List;

public interface DataExporterFactory {
    List<DataExporter> getAll();
    DataExporter forMime(String mime);
}
