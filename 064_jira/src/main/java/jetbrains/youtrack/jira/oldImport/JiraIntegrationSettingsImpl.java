package jetbrains.youtrack.jira.oldImport;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The connection settings of the import from the other issue tracker: its url, the login and
 * password to read it with, and the client key; there is one such entity.
 */
public class JiraIntegrationSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "JiraIntegrationSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Forgets the connection settings.
   */
  public void clear(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "jiraUrl", null, String.class);
    PrimitiveAssociationSemantics.set(entity, "jiraLogin", null, String.class);
    PrimitiveAssociationSemantics.set(entity, "jiraPassword", null, String.class);
    DirectedAssociationSemantics.setToOne(entity, "sslKey", null);
  }

  public static Entity constructor() {
    return ((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
