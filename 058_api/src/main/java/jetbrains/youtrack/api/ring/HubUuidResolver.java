/*
 * Maps Hub uuids or an authorization header to local user, group, role or project entities.
 */
package jetbrains.youtrack.api.ring;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public interface HubUuidResolver {
    Entity resolveUser(String hubUuid);

    Entity resolveUserByAuthHeader(String authHeader);

    /**
     * A list is returned because several users may share one VCS username.
     */
    List<Entity> findUsersByVcsUsername(String vcsUsername);

    Entity resolveGroup(String hubGroupUuid);

    Entity resolveRole(String hubRoleUuid);

    Entity resolveProjectByResourceUuid(String hubProjectUuid);
}
