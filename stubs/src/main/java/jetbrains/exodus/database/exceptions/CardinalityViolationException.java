// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/** A link that must hold at least one entity is empty. */
public class CardinalityViolationException extends DataIntegrityViolationException {

  public CardinalityViolationException(TransientEntity entity, String linkName) {
    super("Link [" + entity.getType() + "." + linkName + "] of [" + entity + "] must not be empty",
        linkName + " is required", entity, linkName);
  }
}
