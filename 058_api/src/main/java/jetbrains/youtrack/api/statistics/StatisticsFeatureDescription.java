package jetbrains.youtrack.api.statistics;

/**
 * A feature whose usage is counted: the category it belongs to and its name within it. Instances
 * are compared by identity, so each described feature is one counter.
 */
public class StatisticsFeatureDescription {
  private final String category;
  private final String featureName;

  public StatisticsFeatureDescription(String category, String featureName) {
    this.category = category;
    this.featureName = featureName;
  }

  public String getCategory() {
    return category;
  }

  public String getFeatureName() {
    return featureName;
  }

  @Override
  public String toString() {
    return category + ":" + featureName;
  }
}
