package jetbrains.youtrack.api.reports;

import java.util.List;

/**
 * The data exporters configured for the tracker (bean "dataExporterFactory"), in their configured
 * order.
 */
public class DataExporterFactoryImpl implements DataExporterFactory {
  private List<DataExporter> exporters;

  @Override
  public List<DataExporter> getAll() {
    return exporters;
  }

  /**
   * The first exporter whose MIME type is the given one; null when none is.
   */
  @Override
  public DataExporter forMime(String mime) {
    for (DataExporter exporter : exporters) {
      if (exporter.getMimeType().equals(mime)) {
        return exporter;
      }
    }
    return null;
  }

  public void setExporters(List<DataExporter> exporters) {
    this.exporters = exporters;
  }
}
