package jetbrains.charisma.statistics;

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;

/**
 * The ways an issue gets assigned from the pages, each counted as a usage feature of the
 * "assign" category, separately on the full-screen issue page and elsewhere. The counters keep
 * features by identity, so each way holds its two descriptions.
 */
public enum AssignType {
  /**
   * Picking the users in the combobox of a user field editor.
   */
  COMBOBOX("combobox");

  private final StatisticsFeatureDescription onIssuePage;
  private final StatisticsFeatureDescription elsewhere;

  AssignType(String name) {
    this.onIssuePage = new StatisticsFeatureDescription("assign", name + "-fsi");
    this.elsewhere = new StatisticsFeatureDescription("assign", name);
  }

  /**
   * The feature counted for this way of assigning; fsi tells whether it happened on the
   * full-screen issue page.
   */
  public StatisticsFeatureDescription getFeature(boolean fsi) {
    return fsi ? onIssuePage : elsewhere;
  }
}
