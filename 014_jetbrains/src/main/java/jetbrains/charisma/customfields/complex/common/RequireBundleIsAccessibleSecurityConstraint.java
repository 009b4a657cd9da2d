/*
 * Guards access to a bundle by name. check looks up a Bundle whose name equals the argument and
 * throws ForbiddenException unless one exists and is read-accessible. A missing bundle and an
 * inaccessible one produce the same exception and message.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequireBundleIsAccessibleSecurityConstraint {
  public static void check(String bundleName) {
    // Only the first bundle with a matching name is considered.
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "Bundle", new PropertyEqual("name", bundleName)));
    if (EntityOperations.equals(bundle, null) || !((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isReadAccessible(bundle)) {
      throw new ForbiddenException("You have no permissions for bundle [ " + bundleName + " ]");
    }
  }

}
