/*
 * Once run registers this instance under the TeamcityBuildConfMapping type, it creates mapping
 * entities and processes them. process pulls finished builds page by page after the stored last
 * build id. For each build it gathers issue ids from change comments, passes the changes to the
 * inherited processing and raises the stored last change id. It then applies the branch's action
 * group, records the build as the last one and flushes. toChangeDTO maps a change's login to a
 * single tracker user by email, or gives the reason none was found.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.NotFoundException;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.action.ActionGroupImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.integration.build.CommonBuildDTO;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

/**
 * Maps a build configuration of a build server to a project of the tracker. Each finished build
 * of the configuration, oldest first: its changes are stored for the issues they mention, then
 * the actions of the build's branch (default or feature branches) are applied to it, and the
 * build becomes the last one processed. A new mapping starts in build taxidermy mode: its first
 * run records builds without applying mapping commands.
 */
public class TeamcityBuildConfMappingImpl extends ChangesProcessorImpl {
  private static String __ENTITY_TYPE__ = "TeamcityBuildConfMapping";

  /**
   * Registers this object as the persistent class instance of the mapping type, so that
   * constructor and lookups by that type find it through DnqUtils.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Each new mapping gets its own pair of new action groups, one for default-branch builds and one
   * for feature-branch builds, both made with the mapping as argument.
   */
  protected Entity _constructor(Entity project, Entity server, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    DirectedAssociationSemantics.setToOne(entity, "server", server);
    DirectedAssociationSemantics.setToOne(entity, "defaultBranchActions", ActionGroupImpl.constructor(entity));
    DirectedAssociationSemantics.setToOne(entity, "featureBranchActions", ActionGroupImpl.constructor(entity));
    return entity;
  }

  /**
   * Relies on run having registered the instance; the lookup passes a null entity and goes by type
   * name alone.
   */
  public static Entity constructor(Entity project, Entity server) {
    return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, server, __ENTITY_TYPE__);
  }

  /**
   * Those who may read the issues of the mapping's project see the changes it brings.
   */
  public boolean isAccessible(Entity user, Entity changesProcessor) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_ISSUE, AssociationSemantics.getToOne(changesProcessor, "project"), user);
  }

  public String getChangeHref(CommonChangeDTO changeDTO, Entity changesProcessor) {
    // Example: a server url S and change id 42 give S/viewModification.html?modId=42.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(changesProcessor, "server"), "url", String.class, null) + "/viewModification.html?modId=" + changeDTO.id;
  }

  public CommonChangeDTO toDto(Entity change, Entity changesProcessor) {
    return new TeamcityChangeDTO(change);
  }

  protected String getLogPrefix(Entity changesProcessor) {
    // Example: project ABC and configuration Build with id bt1 give "Build server integration
    // [ABC<-Build(bt1)]: ".
    return "Build server integration [" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(changesProcessor, "project"), "shortName", String.class, null) + "<-" + PrimitiveAssociationSemantics.get(changesProcessor, "teamcityBuildTypeName", String.class, null) + "(" + PrimitiveAssociationSemantics.get(changesProcessor, "teamcityBuildTypeId", String.class, null) + ")]: ";
  }

  /**
   * Processes the builds finished since the last processed one.
   */
  public void process(final Entity changesProcessor) {
    if (!(isEnabled(changesProcessor))) {
      return;
    }
    String buildTypeId = (String) PrimitiveAssociationSemantics.get(changesProcessor, "teamcityBuildTypeId", String.class, null);
    // Without a configuration id there is nothing to ask the server for, so the run stops after
    // logging.
    if (buildTypeId == null) {
      logError("No build configuration is chosen", changesProcessor);
      return;
    }
    final Entity server = AssociationSemantics.getToOne(changesProcessor, "server");
    // The same REST client serves the whole run, including the change conversion below that
    // captures it.
    final TeamcityRest rest = ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(server, "TeamcityServer")).getRest(server);
    Entity project = AssociationSemantics.getToOne(changesProcessor, "project");
    CommonBuildDTO.BuildType type = new CommonBuildDTO.BuildType(buildTypeId, (String) PrimitiveAssociationSemantics.get(changesProcessor, "teamcityBuildTypeName", String.class, null));
    boolean buildTaxidermy = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(changesProcessor, "buildTaxidermy", Boolean.class, null));
    // Null for a mapping that has processed no build yet; it goes to getBuilds as is.
    Long since = (Long) PrimitiveAssociationSemantics.get(changesProcessor, "teamcityLastBuildId", Long.class, null);
    List<TeamcityRest.Build> builds = rest.getBuilds(buildTypeId, since);
    // Pages are fetched until the server returns an empty list; each next page starts after the id
    // of the previous page's last build.
    while (!(builds.isEmpty())) {
      for (TeamcityRest.Build build : builds) {
        setProgressMessage("Processing build " + build.number, changesProcessor);
        final List<TeamcityRest.Change> changes = rest.getChanges(build.id);
        // The branch is passed as null for default-branch builds, so only feature-branch builds
        // carry a branch name.
        CommonBuildDTO buildDto = new CommonBuildDTO(build.id, build.number, build.start, build.successful, type, (build.defaultBranch ? null : build.branch), build.defaultBranch);
        for (TeamcityRest.Change change : changes) {
          // A change with no comment is searched as an empty string, together with the mapping's
          // project.
          buildDto.relatedIssues.addAll(mentionedIssueIds((change.comment == null ? "" : change.comment), project));
        }
        // The build's changes are stored for the issues they mention; while the builds are
        // recorded in taxidermy mode, commands in the changes are not applied either.
        PrimitiveAssociationSemantics.set(changesProcessor, "taxidermy", buildTaxidermy, Boolean.class);
        // The conversion is handed to the inherited process with the mapping; it turns each change
        // into a DTO whose author is resolved by toChangeDTO.
        process(new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
          public Iterable<CommonChangeDTO> invoke(Entity cp) {
            List<CommonChangeDTO> dtos = new ArrayList<CommonChangeDTO>();
            for (TeamcityRest.Change change : changes) {
              dtos.add(toChangeDTO(change, rest, cp));
            }
            return dtos;
          }
        }, changesProcessor);
        // The stored last change id only grows: a stored 100 and changes 98 then 105 leave 105. It
        // is reread for each change, since the previous change may have just set it.
        for (TeamcityRest.Change change : changes) {
          Long lastChangeId = (Long) PrimitiveAssociationSemantics.get(changesProcessor, "teamcityLastChangeId", Long.class, null);
          if (lastChangeId == null || change.id > lastChangeId) {
            PrimitiveAssociationSemantics.set(changesProcessor, "teamcityLastChangeId", change.id, Long.class);
          }
        }
        // Default-branch builds use defaultBranchActions, all other builds featureBranchActions;
        // with no group linked the actions are skipped.
        Entity actions = AssociationSemantics.getToOne(changesProcessor, (build.defaultBranch ? "defaultBranchActions" : "featureBranchActions"));
        // A failed build runs the actions only when the group's processRedBuilds is true; a null
        // flag counts as false.
        if (actions != null && (build.successful || Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(actions, "processRedBuilds", Boolean.class, null)))) {
          ((ActionGroupImpl) DnqUtils.getPersistentClassInstance(actions, "ActionGroup")).apply(buildDto, actions);
        }
        // Set after the actions, which read the previous build's time.
        PrimitiveAssociationSemantics.set(changesProcessor, "teamcityLastBuildId", build.id, Long.class);
        PrimitiveAssociationSemantics.set(changesProcessor, "teamcityLastBuildNumber", build.number, String.class);
        PrimitiveAssociationSemantics.set(changesProcessor, "teamcityLastBuildAssembled", build.start, Long.class);
        // Flushing after each build saves its progress before the next build is handled.
        DnqUtils.getCurrentTransientSession().flush();
        logInfo("Build " + build.number + " processed" + (buildTaxidermy ? " (taxidermy)" : ""), changesProcessor);
      }
      since = builds.get(builds.size() - 1).id;
      builds = rest.getBuilds(buildTypeId, since);
    }
    // If the run throws before this point, the flag stays set and the next run continues in
    // taxidermy mode.
    if (buildTaxidermy) {
      PrimitiveAssociationSemantics.set(changesProcessor, "buildTaxidermy", false, Boolean.class);
    }
    setProgressMessage(null, changesProcessor);
  }

  /**
   * The change with its author resolved: the build server's user of the change's login, then the
   * tracker's only user with that user's email address.
   */
  public TeamcityChangeDTO toChangeDTO(TeamcityRest.Change change, TeamcityRest rest, Entity changesProcessor) {
    // On return exactly one of user and reason is non-null: every path that sets a reason leaves
    // the user unset.
    Entity user = null;
    Entity reason;
    if (change.username == null || change.username.length() == 0) {
      reason = NoUserReasonImpl.TEAMCITY_NO_USER_INFO_PROVIDED.get();
    } else {
      String email = null;
      reason = null;
      try {
        email = rest.getUserEmail(change.username);
      } catch (RuntimeException e) {
        // A NotFoundException anywhere in the cause chain means the login is unknown on the
        // server; any other runtime failure counts as an error retrieving the user.
        reason = (isNotFound(e) ? NoUserReasonImpl.TEAMCITY_NO_USER.get() : NoUserReasonImpl.TEAMCITY_ERROR_RETRIEVING_USER.get());
      }
      if (reason == null) {
        if (email == null || email.length() == 0) {
          reason = NoUserReasonImpl.TEAMCITY_NO_EMAIL_FOR_THAT_USER.get();
        } else {
          List<Entity> users = new ArrayList<Entity>();
          // At most two users are taken: one means a match, and two are enough to show the email
          // is not unique.
          for (Entity u : QueryOperations.take(QueryOperations.query(null, "User", new PropertyEqual("email", email)), 2)) {
            users.add(u);
          }
          if (users.isEmpty()) {
            reason = NoUserReasonImpl.TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL.get();
          } else if (users.size() > 1) {
            reason = NoUserReasonImpl.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL.get();
          } else {
            user = users.get(0);
          }
        }
      }
    }
    return new TeamcityChangeDTO(null, changesProcessor, user, reason, change);
  }

  /**
   * Walks the whole cause chain, so a NotFoundException wrapped by the REST client still counts.
   */
  private static boolean isNotFound(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof NotFoundException) {
        return true;
      }
    }
    return false;
  }
}
