package jetbrains.charisma.statistics;

import java.util.Map;

/**
 * Supplies the server-wide parameters sent with every usage statistics report, grouped by value
 * type; the reporter writes them as key=value pairs.
 */
public interface StatisticsCommonParamsProvider {
  Map<String, Integer> getIntParams();

  Map<String, Boolean> getBoolParams();

  Map<String, String> getStringParams();
}
