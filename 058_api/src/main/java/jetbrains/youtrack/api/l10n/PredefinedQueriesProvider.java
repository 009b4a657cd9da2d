package jetbrains.youtrack.api.l10n;

import java.util.Map;

/**
 * The predefined search queries in the server language, for the client's localization settings
 * (bean "predefinedQueriesProvider").
 */
public interface PredefinedQueriesProvider {
  /**
   * Each predefined query by its id.
   */
  Map<String, String> getPredefinedQueries();
}
