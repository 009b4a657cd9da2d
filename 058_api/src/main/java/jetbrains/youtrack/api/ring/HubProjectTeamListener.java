/*
 * Callback that receives a newly created Hub team entity.
 */
package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

public interface HubProjectTeamListener {

  void hubTeamCreated(Entity hubTeam);

}
