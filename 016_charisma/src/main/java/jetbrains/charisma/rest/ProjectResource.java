/*
 * Serves JAX-RS GET endpoints under /project that list the projects the current user may use,
 * describe one project, and return filtered issue lists, each response in XML or JSON. Every
 * method first runs the static security checks. The per-project methods add a permission check on
 * the entity that the projectByIdForIssues transformer produces from the path. The list endpoints
 * share getProjects, which chooses the project set from the readOnly and updateOnly flags by
 * asking the security bean for projects where the current user holds a given permission. get_All
 * then picks one of three bean types to render them.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

@Path("/project")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class ProjectResource implements Resource {
  // Only used for the debug message when the Accept header cannot be parsed.
  protected static Log log = LogFactory.getLog(ProjectResource.class);

  @GET
  @Path("/byname/{project}")
  public Project get_BynameProject(@Transformer("projectByIdForIssues") @PathParam("project") final Entity project) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.READ_PROJECT, project);
    return new Project(project);
  }

  @GET
  @Path("/all")
  public Response get_All(@QueryParam("readOnly") Boolean readOnly, @QueryParam("updateOnly") Boolean updateOnly, @QueryParam("verbose") Boolean verbose, @Context HttpServletRequest req) {
    IsLoggedInSecurityConstraint.check();
    // A missing verbose parameter means the short listing.
    verbose = (verbose == null ? false : verbose);
    Iterable<Entity> projects = this.getProjects(readOnly, updateOnly);

    MediaType acceptedType = null;

    // A header that MediaType.valueOf rejects leaves acceptedType null, so a verbose request falls
    // through to the non-JSON branch instead of failing.
    try {
      acceptedType = MediaType.valueOf(req.getHeader("Accept"));
    } catch (IllegalArgumentException ex) {
      if (log.isDebugEnabled()) {
        log.debug("Unsupported media type: " + ex.getMessage());
      }
    }

    // There are three response shapes. Without verbose, the response uses the lightweight
    // util.Project bean whatever the Accept header says. With verbose and an Accept of exactly
    // application/json, it uses ProjectJson. Otherwise it uses the rest Project bean. MediaType
    // equality also compares parameters, so application/json;charset=UTF-8 takes the last branch.
    if (!(verbose)) {
      return Response.ok(Sequence.fromIterable(projects).select(new ISelector<Entity, jetbrains.charisma.rest.util.Project>() {
        public jetbrains.charisma.rest.util.Project select(Entity it) {
          return new jetbrains.charisma.rest.util.Project(it);
        }
      }).toGenericArray(jetbrains.charisma.rest.util.Project.class)).build();
    } else if (equal(acceptedType, MediaType.APPLICATION_JSON_TYPE)) {
      return Response.ok(Sequence.fromIterable(projects).select(new ISelector<Entity, ProjectJson>() {
        public ProjectJson select(Entity it) {
          return new ProjectJson(it);
        }
      }).toGenericArray(ProjectJson.class)).build();
    } else {
      return Response.ok(Sequence.fromIterable(projects).select(new ISelector<Entity, Project>() {
        public Project select(Entity it) {
          return new Project(it);
        }
      }).toGenericArray(Project.class)).build();
    }
  }

  @GET
  @Path("/allShort")
  public List<ProjectShort> get_AllShort(@QueryParam("readOnly") Boolean readOnly, @QueryParam("updateOnly") Boolean updateOnly) {
    IsLoggedInSecurityConstraint.check();
    // Uses the same project selection as get_All, mapped to name and shortName only and copied
    // into a list.
    return ListSequence.fromListWithValues(new ArrayList<ProjectShort>(), Sequence.fromIterable(this.getProjects(readOnly, updateOnly)).select(new ISelector<Entity, ProjectShort>() {
      public ProjectShort select(Entity it) {
        return new ProjectShort(it);
      }
    }));
  }

  @GET
  @Path("/issues/{project}")
  public IssueOldList get_IssuesProject(@Transformer("projectByIdForIssues") @PathParam("project") final Entity project, @QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfter) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    // Guests are rejected, and read-issue permission is checked on the resolved project before any
    // issue query runs.
    HasPermissionSecurityConstraint.check(Permission.READ_ISSUE, project);
    Iterable<Entity> result = RestUtil.getFilteredIssues(project, filter, after, max, updatedAfter, false);
    return new IssueOldList(result);
  }

  @GET
  @Path("/issues")
  public IssueOldList get_Issues(@QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfter) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    // Passes null as the project and skips the per-project permission check that get_IssuesProject
    // makes; the other query parameters are forwarded unchanged, nulls included.
    Iterable<Entity> result = RestUtil.getFilteredIssues(null, filter, after, max, updatedAfter, false);
    return new IssueOldList(result);
  }

  /*package*/ Iterable<Entity> getProjects(@Nullable Boolean readonly, @Nullable Boolean updateonly) {
    // Null flags count as false. readonly wins when both are set and gives READ_ISSUE projects;
    // updateonly alone gives CREATE_ISSUE projects.
    readonly = (readonly == null ? false : readonly);
    updateonly = (updateonly == null ? false : updateonly);
    Iterable<Entity> projects;
    if (readonly) {
      projects = ((Security) ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.READ_ISSUE, false);
    } else if (updateonly) {
      projects = ((Security) ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.CREATE_ISSUE, false);
    } else {
      // neither flag set: projects the user can either create issues in or read
      projects = ((Security) ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.CREATE_ISSUE, false);
      projects = QueryOperations.union(projects, ((Security) ServiceLocator.getBean("security")).getProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Permission.READ_ISSUE, false));
    }
    return projects;
  }

  // Null-safe equality: two nulls are equal, and a null first argument never equals a non-null
  // second one. In get_All the first argument is the parsed Accept type, which may be null.
  private static boolean equal(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
