/*
 * Turns a change that the build server's REST client read into the common change record the VCS
 * integration uses, or rebuilds one from a stored change entity through the base class.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

/**
 * A change of a build server build.
 */
public class TeamcityChangeDTO extends CommonChangeDTO {

  public TeamcityChangeDTO(Entity issue, Entity processor, Entity user, Entity noUserReason, TeamcityRest.Change change) {
    super(issue, processor, user, noUserReason, change.username);
    id = String.valueOf(change.id);
    version = change.version;
    date = change.date;
    files = change.files;
    // A change without a comment gets an empty comment instead of null.
    comment = (change.comment == null ? "" : change.comment);
  }

  public TeamcityChangeDTO(Entity change) {
    super(change);
  }
}
