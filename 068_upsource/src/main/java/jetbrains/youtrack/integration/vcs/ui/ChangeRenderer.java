package jetbrains.youtrack.integration.vcs.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

/**
 * Shows the changes of one kind of integrated server: it tells which changes are its own and
 * which processors can bring them.
 */
public abstract class ChangeRenderer {
  public abstract boolean accepts(CommonChangeDTO changeDTO);

  public abstract Iterable<Entity> availableProcessors();
}
