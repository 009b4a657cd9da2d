package jetbrains.youtrack.api.l10n;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;

/**
 * The "predefinedQueriesProvider" bean: the queries of the default saved searches every user gets
 * (reported by, assigned to, commented by the user), written with the server language's aliases.
 */
public class PredefinedQueriesProviderImpl implements PredefinedQueriesProvider {
  public Map<String, String> getPredefinedQueries() {
    Locale locale = ApplicationMetaDataImpl.getLocale();
    Map<String, String> queries = new LinkedHashMap<String, String>();
    queries.put("reported_by_me", DefaultSavedQueriesContainer.getReportedByMeInLocale(locale));
    queries.put("assigned_to_me", DefaultSavedQueriesContainer.getAssignedToMeInLocale(locale));
    queries.put("commented_by_me", DefaultSavedQueriesContainer.getCommentedByMeInLocale(locale));
    return queries;
  }
}
