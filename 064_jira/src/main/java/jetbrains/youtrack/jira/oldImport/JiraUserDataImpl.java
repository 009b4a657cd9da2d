package jetbrains.youtrack.jira.oldImport;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Ties a user of the tracker to the id of the user in the imported issue tracker; the data goes
 * away with the integration settings it was imported under.
 */
public class JiraUserDataImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "JiraUserData";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
