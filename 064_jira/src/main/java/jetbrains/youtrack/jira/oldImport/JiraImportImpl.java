package jetbrains.youtrack.jira.oldImport;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imports.persistent.ImportImpl;

/**
 * The import from Jira ("JiraImport"), an import run by the Jira import scripts.
 */
public class JiraImportImpl extends ImportImpl {
  private static String __ENTITY_TYPE__ = "JiraImport";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((JiraImportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
