/*
 * Connects Upsource changes to the shared VCS change rendering. accepts claims only
 * UpsourceChangeDTO instances, and availableProcessors offers every UpsourceChangesProcessor
 * entity as a candidate.
 */
package jetbrains.youtrack.upsource.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.ui.ChangeRenderer;
import jetbrains.youtrack.upsource.dto.UpsourceChangeDTO;

public class UpsourceChangeRenderer extends ChangeRenderer {
  @Override
  public boolean accepts(CommonChangeDTO changeDTO) {
    return changeDTO instanceof UpsourceChangeDTO;
  }

  @Override
  public Iterable<Entity> availableProcessors() {
    // Returns all entities of the UpsourceChangesProcessor type, with no filtering by state.
    return QueryOperations.queryGetAll("UpsourceChangesProcessor");
  }
}
