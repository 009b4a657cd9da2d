/*
 * Renders change entries for this integration. It accepts a change only when its DTO is a
 * TeamcityChangeDTO, and it offers every stored TeamcityBuildConfMapping entity as an available
 * processor.
 */
package jetbrains.charisma.teamcity.ui.changes;

import jetbrains.charisma.teamcity.persistence.TeamcityChangeDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.ui.ChangeRenderer;

public class TeamcityChangeRenderer extends ChangeRenderer {
  public boolean accepts(CommonChangeDTO changeDTO) {
    return changeDTO instanceof TeamcityChangeDTO;
  }

  @Override
  public Iterable<Entity> availableProcessors() {
    return QueryOperations.queryGetAll("TeamcityBuildConfMapping");
  }
}
