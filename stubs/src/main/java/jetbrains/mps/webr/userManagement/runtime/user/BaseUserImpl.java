// Stand-in for the webr web framework's user management, written from the project's callers.
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

/**
 * The persistent class of the "BaseUser" entity type, the base of the application's user types.
 */
public abstract class BaseUserImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseUser";
}
