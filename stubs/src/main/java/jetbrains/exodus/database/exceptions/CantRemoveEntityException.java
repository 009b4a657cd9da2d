// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import java.util.Collection;
import jetbrains.exodus.database.TransientEntity;

/** A removed entity is still referred to by links that neither clear nor cascade. */
public class CantRemoveEntityException extends DataIntegrityViolationException {
  private final Collection<String> causes;

  public CantRemoveEntityException(TransientEntity entity, String displayMessage, Collection<String> causes) {
    super("Can't remove [" + entity + "]: it is referred to by " + causes, displayMessage, entity);
    this.causes = causes;
  }

  public Collection<String> getCauses() {
    return causes;
  }
}
