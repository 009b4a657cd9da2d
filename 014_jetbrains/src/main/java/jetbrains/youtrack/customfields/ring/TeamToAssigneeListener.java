/*
 * Reacts to the creation of a hub team by adding that team as a group to the assignee bundle of
 * each project whose project team it is. The team is passed through the ring team API's
 * excludeTeamGroups filter and is handled only when that filter returns nothing for it. Every
 * project is checked by comparing its getProjectTeam with the new team. For each match,
 * AssigneeFieldLocator resolves the bundle, and a project without one gets a warning logged
 * instead.
 */
package jetbrains.youtrack.customfields.ring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.ring.HubProjectTeamListener;
import jetbrains.youtrack.api.ring.RingTeamApi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TeamToAssigneeListener implements HubProjectTeamListener {
  protected static Log log = LogFactory.getLog(TeamToAssigneeListener.class);

  public TeamToAssigneeListener() {
  }

  @Override
  public void hubTeamCreated(final Entity hubTeam) {
    if (QueryOperations.isEmpty(((RingTeamApi) ServiceLocator.getBean("ringTeamApi")).excludeTeamGroups(QueryOperations.singleton(hubTeam)))) {
      // All Project entities are loaded and tested one by one, so the cost grows with the number
      // of projects.
      Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("Project")).
          where(new IWhereFilter<Entity>() {
            @Override
            public boolean accept(Entity it) {
              return EntityOperations.equals(((RingTeamApi) ServiceLocator.getBean("ringTeamApi")).getProjectTeam(it), hubTeam);
            }
          }).
          visitAll(new IVisitor<Entity>() {
            @Override
            public void visit(Entity it) {
              Entity bundle = ((AssigneeFieldLocator) ServiceLocator.getBean("assignneFieldLocator")).getAssigneeFieldBundle(it);
              if (!(EntityOperations.equals(bundle, null))) {
                // Links the new team into the bundle's groups association.
                DirectedAssociationSemantics.createToMany(bundle, "groups", hubTeam);
              } else {
                if (log.isWarnEnabled()) {
                  // If the team has no name, the message uses the all-users group name for the
                  // current locale instead.
                  log.warn("Project team " + PrimitiveAssociationSemantics.get(hubTeam, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) + " won't be added to assignnes: no suitable field found");
                }
              }
            }
          });
    }
  }
}
