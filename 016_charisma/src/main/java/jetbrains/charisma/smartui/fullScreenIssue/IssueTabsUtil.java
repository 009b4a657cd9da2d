/*
 * Chooses a CSS class for issue content from the detail level of the current request's search.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.exodus.entitystore.Entity;

public class IssueTabsUtil {

  private IssueTabsUtil() {
  }

  /**
   * Reads the detail level from the per-request holder and compares it with three predefined
   * levels: SUMMARY gives "oneLine", PROPERTIES gives "twoLine" and DESCRIPTION gives "threeLine".
   * Any other level returns the empty string it started with.
   */
  public static String getIssueContentStyleClass() {
    Entity detailLevel = IssueRequestDataHolder.get().getSearchRequest().getDetailLevel();
    String styleClass = "";
    if (EntityOperations.equals(detailLevel, DetailLevelImpl.SUMMARY.get())) {
      styleClass = "oneLine";
    } else if (EntityOperations.equals(detailLevel, DetailLevelImpl.PROPERTIES.get())) {
      styleClass = "twoLine";
    } else if (EntityOperations.equals(detailLevel, DetailLevelImpl.DESCRIPTION.get())) {
      styleClass = "threeLine";
    }
    return styleClass;
  }

}
